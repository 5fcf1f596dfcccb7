/*
 * Has no members and only a private constructor, so no instance can be made.
 */
package com.ixrilia.zc;

public final class StringNames {
   private StringNames() {
   }
}
