/*
 * Function object, shared as TRIM, that trims a String through StringUtils.trim and returns the
 * result's toString(); its constructor arguments only label it, and invoke never reads them.
 */
package app.bridge;

import functions.Function1;

import references.FunctionReference;

import text.StringUtils;

public final class StringTrimFunction extends FunctionReference implements Function1 {
   public static final StringTrimFunction TRIM;

   public StringTrimFunction(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object value) {
      String text = (String)value;
      return StringUtils.trim(text).toString();
   }

   static {
      TRIM = new StringTrimFunction(1, StringUtils.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);
   }
}
