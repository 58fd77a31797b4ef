/*
 * Holds groups of integer attribute identifiers as public constant arrays that other code reads
 * directly by name and by position. The class has no methods and builds nothing at run time. Some
 * groups are empty, some share values with others, and two groups hold the same values.
 */
package app.ui;

public final class ThemeAttrIds {
  /**
   * Every non-empty array here lists its values in ascending order. Inserting a value out of place
   * shifts the positions of the values after it.
   */
  public static final int[] attrGroup01 = new int[]{2130903577, 2130903578};
  public static final int[] attrGroup02 = new int[]{2130903099, 2130903109, 2130903111, 2130903458, 2130903643, 2130903695, 2130903964};
  /**
   * A zero-length array: a loop over it runs no iterations and any index into it throws.
   */
  public static final int[] attrGroup03 = new int[]{};
  public static final int[] attrGroup04 = new int[]{};
  public static final int[] attrGroup05 = new int[]{};
  public static final int[] attrGroup06 = new int[]{2130903187, 2130903206, 2130903207, 2130903208, 2130903770, 2130903788, 2130903789};
  public static final int[] attrGroup07 = new int[]{2130903218, 2130903221};
  public static final int[] attrGroup08 = new int[]{2130903219, 2130903635, 2130903771};
  public static final int[] attrGroup09 = new int[]{2130903116, 2130903117};
  /**
   * Holds only the first value of attrGroup09.
   */
  public static final int[] attrGroup10 = new int[]{2130903116};
  public static final int[] attrGroup11 = new int[]{2130903500, 2130903583};
  public static final int[] attrGroup12 = new int[]{16843017, 16843264, 2130903434};
  public static final int[] attrGroup13 = new int[]{16843296};
  public static final int[] attrGroup14 = new int[]{};
  /**
   * attrGroup19 and attrGroup20 have equal contents but are separate array objects, so comparing
   * the references with == gives false.
   */
  public static final int[] attrGroup15 = new int[]{2130903186, 2130903770, 2130903789};
  public static final int[] attrGroup16 = new int[]{};
  public static final int[] attrGroup17 = new int[]{};
  /**
   * Differs from attrGroup23 only in its first value.
   */
  public static final int[] attrGroup18 = new int[]{};
  public static final int[] attrGroup19 = new int[]{2130903163, 2130903962};
  public static final int[] attrGroup20 = new int[]{2130903163, 2130903962};
  public static final int[] attrGroup21 = new int[]{2130903773, 2130903776};
  public static final int[] attrGroup22 = new int[]{16843958, 16844159, 2130903582};
  public static final int[] attrGroup23 = new int[]{16842804, 16844159, 2130903582};
  public static final int[] attrGroup24 = new int[]{2130903689, 2130903822, 2130903919};
  public static final int[] attrGroup25 = new int[]{2130903635};
  public static final int[] attrGroup26 = new int[]{2130903123};
  /**
   * The values run consecutively except for one gap between 2130903289 and 2130903291.
   */
  public static final int[] attrGroup27 = new int[]{2130903285, 2130903286, 2130903287, 2130903288, 2130903289, 2130903291, 2130903292, 2130903293, 2130903294, 2130903295};
  public static final int[] attrGroup28 = new int[]{};
  /**
   * The values run consecutively except for one gap between 2130903857 and 2130903859.
   */
  public static final int[] attrGroup29 = new int[]{2130903835, 2130903836, 2130903837, 2130903838, 2130903839, 2130903840, 2130903841, 2130903842, 2130903843, 2130903844, 2130903845, 2130903846, 2130903847, 2130903848, 2130903849, 2130903850, 2130903851, 2130903852, 2130903853, 2130903854, 2130903855, 2130903856, 2130903857, 2130903859, 2130903860, 2130903861};
  public static final int[] attrGroup30 = new int[]{};
  public static final int[] attrGroup31 = new int[]{2130903892};
  public static final int[] attrGroup32 = new int[]{};
  public static final int[] attrGroup33 = new int[]{16842804, 2130903364, 2130903365};
}
