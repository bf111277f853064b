package pigeon;

// An item delivered through a pigeon callback channel.
public interface ResultItem {
}
