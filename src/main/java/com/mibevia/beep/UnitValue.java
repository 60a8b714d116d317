/*
 * Single shared instance whose string form is "kotlin.Unit".
 */
package com.mibevia.beep;

public final class UnitValue {
  public static final UnitValue INSTANCE = new UnitValue();

  @Override
  public String toString() {
    return "kotlin.Unit";
  }
}
