/*
 * Holds fixed sets of integer attribute identifiers as public static arrays on an abstract class.
 * Several values recur across arrays: trailingAttrs repeats the last two entries of allAttrs, and
 * singleAttr repeats the first entry of pairAttrs.
 */
package app.resources;

public abstract class ResourceIds {
  public static final int[] allAttrs = {16843039, 16843040, 16843840, 2130903117, 2130903131, 2130903132, 2130903133,
      2130903134, 2130903135, 2130903137, 2130903138, 2130903139, 2130903515, 2130903695, 2130903696, 2130903697,
      2130903827, 2130903829, 2130903830, 2130903833, 2130903914, 2130903922};
  public static final int[] pairAttrs = {2130903129, 2130903130};

  public static final int[] singleAttr = {2130903129};

  public static final int[] trailingAttrs = {2130903914, 2130903922};
  public static final int[] extraAttr = {2130903136};
  public static final int[] listAttrs = {2130903315, 2130903316, 2130903317, 2130903318, 2130903319, 2130903321,
      2130903322, 2130903323, 2130903324, 2130903325};
}
