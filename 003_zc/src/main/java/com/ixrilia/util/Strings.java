/*
 * Loads a text resource with one string per non-empty line, by default /zc-en-US.txt, and serves
 * entries by index with %N placeholders filled from arguments. getStrings creates the shared
 * instance on first use through loadDefault. readResource and readStream turn the resource into
 * text, and splitLines breaks it into the array. Indices count only non-empty lines, since blank
 * ones are dropped.
 */
package com.ixrilia.util;

import java.io.IOException;
import java.io.InputStream;

public final class Strings {
   private static String resourceName = null;
   private static String encoding = null;
   private static Strings instance;
   private String[] strings;

   private Strings(String[] str) {
      this.strings = str;
   }

   // Expands "%N" placeholders with args[N]; a backslash escapes the next character
   public final String get(int index, Object[] args) {
      // An index outside the table, or a null entry, gives null.
      if(index >= 0 && index < this.strings.length) {
         String str = this.strings[index];
         if(null == str) {
            return null;
         } else {
            StringBuffer res = new StringBuffer();

            StringBuffer num;
            int j;
            char c;
            for(int i = 0; i < str.length(); ++i) {
               if((c = str.charAt(i)) == '\\') {
                  ++i;
                  res.append(str.charAt(i));
               } else if(c == '%') {
                  num = new StringBuffer();

                  for(j = i + 1; j < str.length() && Character.isDigit(c = str.charAt(j)); ++j) {
                     num.append(c);
                     ++i;
                  }

                  int nval = Integer.parseInt(num.toString());
                  if(null == args) {
                     throw new ArrayIndexOutOfBoundsException();
                  }

                  res.append(args[nval]);
               } else {
                  res.append(c);
               }
            }

            return res.toString();
         }
      } else {
         return null;
      }
   }

   public final String get(int index) {
      return this.get(index, null);
   }

   public final String formatInts(int index, int[] args) {
      Object[] ioargs = null;
      if(null != args) {
         ioargs = new Object[args.length];

         for(int i = 0; i < args.length; ++i) {
            // Each int is boxed so that get can append it.
            ioargs[i] = new Integer(args[i]);
         }
      }

      return this.get(index, ioargs);
   }

   public static Strings getStrings() {
      if(instance == null) {
         instance = loadDefault();
      }

      return instance;
   }

   public static Strings loadDefault() {
      String name = resourceName;
      if(name == null) {
         name = ("/zc-" + "en-US" + ".txt").replace('_', '-');
      }

      try {
         return loadFromPath(name);
      } catch (IOException e) {
         // A missing or unreadable resource surfaces as an unchecked RuntimeException.
         throw new RuntimeException();
      }
   }

   public static Strings loadFromPath(String resource) throws IOException {
      return parse(readResource(resource, encoding));
   }

   public static Strings parse(String data) {
      String[] strings = splitLines(data, 0, 0);
      return new Strings(strings);
   }

   // Recursively splits data into non-empty lines, dropping a trailing '\r'
   private static final String[] splitLines(String data, int start, int lineCount) {
      if(start >= data.length()) {
         return new String[lineCount];
      } else {
         int len = 0;
         char last = '\0';

         char c;
         for(int i = start; i < data.length() && (c = data.charAt(i)) != '\n'; ++i) {
            last = c;
            ++len;
         }

         int lineLength = len;
         if(last == '\r') {
            --lineLength;
         }

         if(lineLength > 0) {
            ++lineCount;
         }

         String[] lines = splitLines(data, start + len + 1, lineCount);
         if(lineLength > 0) {
            lines[lineCount - 1] = data.substring(start, start + lineLength).intern();
         }

         return lines;
      }
   }

   public static String readResource(String resource, String charset) throws IOException {
      InputStream stream = Strings.class.getResourceAsStream(resource);
      if(null == stream) {
         throw new IOException();
      } else {
         String out = readStream(stream, charset);

         try {
            stream.close();
         } catch (IOException e) {
         }

         return out;
      }
   }

   public static String readStream(InputStream stream, String charEncoding) throws IOException {
      byte[] bytes = new byte[1024];
      int index = 0;

      int b;
      // Reading stops at end of stream and also at a zero byte. The buffer grows by 512 bytes each
      // time it fills, from 1024 to 1536 and so on.
      while((b = stream.read()) > 0) {
         if(index >= bytes.length) {
            byte[] t = new byte[bytes.length + 512];
            System.arraycopy(bytes, 0, t, 0, bytes.length);
            bytes = t;
         }

         bytes[index++] = (byte)b;
      }

      stream.close();
      // A null charset decodes with the platform default encoding.
      return charEncoding == null?new String(bytes, 0, index):new String(bytes, 0, index, charEncoding);
   }
}
