/**
 * A menu row with a value: its own text, and below it, `step` lower, the text
 * `firstValueText + value`. Select steps the value through `count` values.
 */
public final class ValueItem extends MenuItem {

  /** Row step between the name and the value; option menus space rows twice it apart. */
  public static int step = MonsterPolice.fontHeight[0] + 2;

  public int value;
  public int firstValueText;
  public int count;

  public ValueItem(int textId, int firstValueText, int count) {
    super(textId);
    this.firstValueText = firstValueText;
    this.count = count;
  }

  public final void change() {
    value++;
    if (value >= count) value = 0;
  }
}
