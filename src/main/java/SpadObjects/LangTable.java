package SpadObjects;

import java.util.Hashtable;

// Table of translations: id -> translated text, filled by the caller with put
public class LangTable extends Hashtable {

  /**
   * Returns this same table, so puts on the result change it.
   */
  public LangTable getLangTable() {
    return this;
  }

}
