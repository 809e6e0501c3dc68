/*
 * Function object, shared as IS_NOT_EMPTY, that returns whether a String has any characters; its
 * constructor arguments only label it, and invoke never reads them.
 */
package app.bridge;

import functions.Function1;

import references.FunctionReference;

import text.StringUtils;

public final class IsNotEmptyFunction extends FunctionReference implements Function1 {
   public static final IsNotEmptyFunction IS_NOT_EMPTY;

   public IsNotEmptyFunction(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object value) {
      // Whitespace-only text counts as non-empty; null throws NullPointerException and a
      // non-String throws ClassCastException.
      String text = (String)value;
      return text.length() > 0;
   }

   static {
      IS_NOT_EMPTY = new IsNotEmptyFunction(1, StringUtils.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);
   }
}
