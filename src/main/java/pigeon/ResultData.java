package pigeon;

// Data delivered through a pigeon callback channel.
public interface ResultData {
}
