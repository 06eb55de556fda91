/*
 * Static helpers for strings, byte arrays, legacy Hashtable and Vector collections, hex and
 * big-endian encoding, files in app-private storage, Android logging, decimal formatting and
 * host-name canonicalization. The class holds no mutable state of its own. Most methods are pure
 * functions, but incrementBytes, writeIntBigEndian, writeLongBigEndian, fillBytes, copyInto and
 * addAllDistinct modify arrays or collections that the caller passes in. canonicalHostname sends
 * IP literals through parseIpv6, which calls parseIpv4Number for a dotted-quad tail. rethrow lets
 * checked exceptions escape without being declared. The lower part of the class is a set of
 * one-line methods that forward to the core helpers under other names.
 */
package app.util3;

import android.content.Context;
import android.util.Log;


import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import data.Tombstone;

import okio.Buffer;


public class StringUtils2 {

   /**
    * Names are indexed 0 to 4, from OFF to DEBUG. LOG_LEVELS and logLevelNames point to this same
    * array object, so a change made to an element through any of the three names is seen through
    * the others.
    */
   public static final String[] LOG_LEVEL_NAMES=new String[]{"OFF","ERROR","WARN","INFO","DEBUG"};

   public static boolean containsString(String s,String s1) {
      // A null s gives false. An empty s1 gives true for any non-null s, because indexOf("")
      // returns 0.
      return s==null?false:s.indexOf(s1)>=0;
   }

   public static int[] unboxIntArray(Integer[] b) {
      // A null input gives an empty array, not null. A null element throws NullPointerException
      // when it is unboxed in the loop.
      if (b==null)return new int[0];
      int[] i=new int[b.length];
      for (int i1=0;i1<i.length;i1++)i[i1]=b[i1];
      return i;
   }

   public static Object[] boxIntArray(int[] values) {
      int n=values.length;
      Object[] ret=new Object[n];
      // Each int is autoboxed to an Integer, so toDisplayString can render the result element by
      // element.
      for (int i=0;i<n;i++)ret[i]=values[i];
      return ret;
   }

   public static int countChar(String s,char c) {
      if (s==null||s.length()==0)return 0;
      int count=0;
      for (int i=0;i<s.length();i++)
         if (s.charAt(i)==c)count++;
      return count;
   }

   public static int lastIndexOfChar(String s,char c) {
      // Scans a copy of the characters from the end and returns the highest index holding c, or
      // -1. A null s throws NullPointerException.
      char[] chars=s.toCharArray();
      for (int i=chars.length-1;i>=0;i--) {
         if (chars[i]==c)return i;
      }
      return -1;
   }

   public static boolean equalsNullable(String s1,String s2) {
      // Two nulls count as equal. Exactly one null counts as unequal, because the reference
      // comparison then fails.
      if ((s1!=null)&&(s2!=null))return s1.equals(s2);
      return s1==s2;
   }

   public static String formatDoubleDot(double d) {
      // replaceFirst takes "," as a regular expression, which matches a literal comma; only the
      // first comma is replaced.
      return Double.toString(d).replaceFirst(",",".");
   }

   /**
    * Elements are joined by commas with no spaces, and StringBuffer.append(Object) prints a null
    * element as "null". For example, a Vector of 1 and "a" gives "[1,a]". A null Vector gives
    * null.
    */
   public static String vectorToString(Vector v) {
      if (v==null)return null;
      StringBuffer s=new StringBuffer("[");
      for (int i=0;i<v.size();i++) {
         if (i>0)
            s.append(',');
         s.append(v.elementAt(i));
      }
      return s.append("]").toString();
   }

   public static String lengthAsString(byte[] b) {
      // A null array gives null rather than "0", so callers can tell a missing array from an empty
      // one.
      if (b==null)return null;
      return Integer.toString(b.length);
   }

   /**
    * Puts a backslash before each backslash, '?', '_' and '%'. For example, "50%_a" becomes
    * "50\%\_a". Each input character is handled once in a single pass, so the backslashes added
    * here are never escaped again. A null s throws NullPointerException.
    */
   public static String escapeSqlLike(String s) {
      int length=s.length();
      StringBuilder sb=new StringBuilder(length);
      for (int i=0;i<length;++i) {
         char c=s.charAt(i);
         switch (c) {
            case '\\':
               sb.append("\\\\");
               break;

            case '?':
               sb.append("\\?");
               break;

            case '_':
               sb.append("\\_");
               break;

            case '%':
               sb.append("\\%");
               break;

            default:
               sb.append(c);
               break;
         }
      }

      return sb.toString();
   }

   public static String lengthAsString(Object[] b) {
      if (b==null)return null;
      return Integer.toString(b.length);
   }

   public static boolean isNullOrEmpty(byte[] b) {
      return ((b==null)||(b.length<=0));
   }

   public static boolean isNullOrEmpty(String s) {
      return s==null||s.length()==0;
   }

   /**
    * Merges two values against a common base. A null o1 yields o2 unchanged. Two Hashtables are
    * merged key by key and recursively. Two other values yield o2 when they differ and base when
    * they are equal. For example, o1 "a", o2 "a", base "b" gives "b"; o1 "a", o2 "c" gives "c". A
    * non-null o1 with a null o2 gives null, since equals(null) is false.
    */
   public static Object mergeThreeWay(Object o1,Object o2,Object base) {
      if (o1==null)return o2;
      if ((o1 instanceof Hashtable)&&(o2 instanceof Hashtable)) {
         // The base must be a Hashtable or null before the cast below. Any other type throws
         // IllegalStateException.
         if (base!=null&&!(base instanceof Hashtable))throw new IllegalStateException();
         Hashtable h1=(Hashtable)o1;
         Hashtable h2=(Hashtable)o2;
         Hashtable hbase=(Hashtable)base;
         Hashtable result=new Hashtable();
         Enumeration e=h2.keys();
         while (e.hasMoreElements()) {
            Object key=e.nextElement();
            // Each key of the second table is merged from its three sides. A null result leaves
            // the key out, because a Hashtable cannot hold null values.
            Object value=mergeThreeWay(h1.get(key),h2.get(key),hbase==null?null:hbase.get(key));
            if (value!=null)result.put(key,value);
         }

         // keys missing from the second table are marked as removed
         e=h1.keys();
         while (e.hasMoreElements()) {
            Object key=e.nextElement();
            // A Hashtable never maps a key to null, so a null here means the key is absent from
            // h2. Such keys were skipped by the first loop, so the marker does not overwrite a
            // merged value.
            if (h2.get(key)==null)result.put(key,Tombstone.VALUE);
         }

         return result;
      }

      // Reached for non-table values, and also when only one of o1 and o2 is a Hashtable.
      if (!o1.equals(o2))return o2;
      return base;
   }

   /**
    * Returns true for a null or empty table, and for a table whose values are all tables that are
    * themselves nested-empty. Any value that is not a table gives false at once. For example,
    * {a:{}, b:{c:{}}} is true and {a:{b:1}} is false.
    */
   public static boolean isNestedEmpty(Hashtable h) {
      if ((h==null)||(h.isEmpty()))return true;
      boolean empty=true;
      Enumeration en=h.elements();
      while (en.hasMoreElements()) {
         Object value=en.nextElement();
         if (value instanceof Hashtable) {
            empty=(empty&&isNestedEmpty((Hashtable)value));
            // Stops at the first non-empty subtable. Because of this, empty is still true whenever
            // the loop continues.
            if (!empty)return empty;
         } else {
            return false;
         }
      }

      return empty;
   }

   public static String bytesToHex(byte[] input) {
      // A null array gives "", whereas bytesToString returns null for null.
      if (input==null)return "";
      StringBuffer hexString=new StringBuffer();
      for (int i=0;i<input.length;i++) {
         // The & 0xFF mask turns a signed byte into 0..255 before conversion, so -1 gives "ff". A
         // single digit gets a leading zero, so 10 gives "0a"; every byte therefore takes exactly
         // two lowercase characters.
         String hex=Integer.toHexString(input[i]&0xFF);
         if (hex.length()<2)hexString.append("0");
         hexString.append(hex);
      }

      return hexString.toString();
   }

   public static String longToHex(long in) {
      // A negative value gives a minus sign followed by the hex of its magnitude, so -255 gives
      // "-ff". For Long.MIN_VALUE, -in is still negative, so Long.toString adds its own sign after
      // the one added here.
      if (in<0)return new StringBuilder().append("-").append(Long.toString(-in, 16)).toString();
      return Long.toString(in, 16);
   }

   public static String padLeftZeros(int len, String s) {
      // Prepends len minus s.length() zeros. The count is zero or negative when s is already long
      // enough, and s is never shortened. For example, padLeftZeros(4,"ab") gives "00ab".
      int zlen=len-s.length();
      StringBuffer zstr=new StringBuffer();
      for (int i=0;i<zlen;i++)zstr.append("0");
      return zstr.append(s).toString();
   }

   public static byte[] hexToBytes(String s) {
      // Reads the text two characters at a time, so an odd last character is ignored: "0aff1"
      // gives {0x0a, (byte)0xff}. A pair that is not hex throws NumberFormatException.
      // ByteArrayOutputStream.write keeps only the low 8 bits of its int argument.
      int length=s.length()/2;
      ByteArrayOutputStream readOidBytes=new ByteArrayOutputStream();
      for (int i=0;i<length;i++) {
         String byteS=s.substring(i*2,i*2+2);
         readOidBytes.write((char)Integer.parseInt(byteS,16));
      }

      return readOidBytes.toByteArray();
   }

   public static long hexToLong(String s) {
      // Parses base 16 into a signed long, so values above Long.MAX_VALUE are rejected:
      // "ffffffffffffffff" throws NumberFormatException.
      return Long.parseLong(s,16);
   }

   public static Enumeration copyEnumeration(Enumeration old) {
      // Drains the source enumeration, which is exhausted afterwards. The result walks a private
      // Vector snapshot, so later changes to the source collection do not affect it.
      Vector v=new Vector();
      while (old.hasMoreElements())v.addElement(old.nextElement());
      return v.elements();
   }

   /**
    * Treats the array as an unsigned big-endian number and adds one in place. For example,
    * {0x00,0xFF} becomes {0x01,0x00}, and an array of all 0xFF bytes wraps to all zeros. The loop
    * always visits every byte; once the carry is 0, it adds 0.
    */
   public static void incrementBytes(byte[] bs) {
      int carry=1;
      for (int i=bs.length-1;i>=0;i--) {
         int value=(bs[i]&0xFF)+carry;
         carry=value>255?1:0;
         bs[i]=(byte)value;
      }

   }

   /**
    * Writes four bytes from index i, most significant first, so 0x01020304 gives 01 02 03 04. The
    * array needs room for bs[i+3].
    */
   public static void writeIntBigEndian(int value, byte[] bs, int i) {
      bs[i]=(byte)(value>>>24);
      bs[(i+1)]=(byte)(value>>>16);
      bs[(i+2)]=(byte)(value>>>8);
      bs[(i+3)]=(byte)value;
   }

   public static int readIntBigEndian(byte[] bs, int i) {
      // The first byte needs no mask, because its sign-extended high bits are shifted out by <<24.
      // The other three bytes are masked with 0xFF, so a negative byte does not set the bits above
      // it.
      return (bs[i]<<24)|((bs[(i+1)]&0xFF)<<16)|((bs[(i+2)]&0xFF)<<8)|(bs[(i+3)]&0xFF);
   }

   public static void writeLongBigEndian(long value, byte[] bs, int i) {
      // The high 32 bits go to bs[i..i+3] and the low 32 bits to bs[i+4..i+7], which gives eight
      // big-endian bytes.
      writeIntBigEndian((int)(value>>>32),bs,i);
      writeIntBigEndian((int)(value&0xFFFFFFFFL),bs,i+4);
   }

   public static boolean allBytesEqual(Byte[] b) {
      if (b!=null) {
         // != compares Byte references. For autoboxed values this matches value equality, because
         // Byte.valueOf returns a cached instance for every byte value. A null array, an empty
         // array and a one-element array all give true.
         for (int i=1;i<b.length;i++)if (b[0]!=b[i])return false;
      }

      return true;
   }

   public static byte[] copyWithAppendedByte(byte[] b, byte v) {
      // A null array counts as empty, so the result is then just {v}.
      int olen=b==null?0:b.length;
      byte appendedBytes[]=new byte[olen+1];
      if (olen>0)System.arraycopy(b,0,appendedBytes,0,olen);
      appendedBytes[olen]=v;
      return appendedBytes;
   }

   public static byte[] appendByte(byte[] b, byte v) {
      // Gives the same bytes as copyWithAppendedByte, here through concatAll.
      return concatTwo(b,new byte[]{v});
   }

   public static final int floorMod(int x, int y) {
      // For a positive y, a negative remainder is moved into [0, y): floorMod(-7,3) has r = -1 and
      // returns 2. A y of zero throws ArithmeticException. For a negative y, only a negative r is
      // shifted, so floorMod(-7,-3) gives -4.
      int r=x%y;
      return r<0?r+y:r;
   }

   public static byte[] concatTwo(byte bytes1[], byte[] bytes2) {
      return concatAll(new byte[][]{bytes1,bytes2});
   }

   public static byte[] concat3(byte[] bytes1,byte[] bytes2,byte[] bytes3) {
      return concatAll(new byte[][]{bytes1,bytes2,bytes3});
   }

   /**
    * Makes two passes: first it sums the lengths, then it copies each array at the running offset
    * pos. Null entries add nothing to the length and are skipped in the copy. A null outer array
    * throws NullPointerException.
    */
   public static byte[] concatAll(byte[][] all) {
      int sumLength=0;
      for (int i=0;i<all.length;i++) {
         if (all[i]!=null)sumLength+=all[i].length;
      }

      byte[] result=new byte[sumLength];
      int pos=0;
      for (int i=0;i<all.length;i++) {
         if (all[i]==null)continue;
         int len=all[i].length;
         System.arraycopy(all[i],0,result,pos,len);
         pos+=len;
      }

      return result;
   }

   public static byte[] subBytes(byte[] bytes,int offset,int length) {
      // Returns null when offset is outside [0, bytes.length) or when length is negative; an
      // offset equal to the array length also gives null. A length that is too long is clipped to
      // the bytes that remain. For example, 5 bytes with offset 3 and length 10 give 2 bytes.
      if ((bytes.length>offset)&&(offset>=0)&&(length>=0)) {
         length=Math.min(length,bytes.length-offset);
         byte[] ret=new byte[length];
         System.arraycopy(bytes,offset,ret,0,length);
         return ret;
      }
      return null;
   }

   public static void copyInto(Hashtable from, Hashtable to) {
      // Each entry overwrites any value that to already holds under the same key. When from is not
      // null, to must not be null.
      if (from!=null) {
         Enumeration en=from.keys();
         while (en.hasMoreElements()) {
            Object key=en.nextElement();
            to.put(key,from.get(key));
         }

      }
   }

   public static void addAllDistinct(Vector from, Vector to) {
      if (from!=null) {
         int n=from.size();
         for (int i=0;i<n;i++) {
            Object el=from.elementAt(i);
            // contains compares with equals in a linear search. An element already in to is
            // skipped, and so is a repeat within from, since the first copy was already added.
            if (!to.contains(el))to.addElement(el);
         }

      }
   }

   /**
    * Returns the text after the n-th occurrence of ch, for example ("a.b.c",'.',2) gives "c". An n
    * of 0 returns s itself. Fewer than n occurrences, or a negative n, give null. When the n-th
    * occurrence is the last character, the result is "".
    */
   public static String substringAfterNthChar(String s,char ch,int n) {
      int index=0;
      if (n==0) {
         index=0;
         return s;
      }
      for (int i=0;i<n;i++) {
         index=s.indexOf(ch,index);
         if (index<0) {
            index=-1;
            break;
         }
         // Moves past the match, so the next search starts after it and a found index is always at
         // least 1.
         index++;
      }
      // index is above 0 only after all n searches have succeeded, because a miss sets it to -1.
      if (index>0)return s.substring(index);
      return null;
   }

   /**
    * Resolves an empty name with getFileStreamPath, which places names in the app-private files
    * directory.
    */
   public static File getFilesDirectory(Context ctx){return ctx.getFileStreamPath("");}

   public static boolean bytesEqual(byte[] b1,byte[] b2) {
      // Two nulls are equal and exactly one null is unequal. Otherwise the arrays must have the
      // same length and the same bytes at each position.
      if ((b1==null)||(b2==null)) {
         if (b1!=b2)return false;
         return true;
      }
      if (b1.length!=b2.length)return false;
      for (int i=0;i<b1.length;i++) {
         if (b1[i]!=b2[i])return false;
      }

      return true;
   }

   /**
    * Drops trailing zero bytes, then decodes the rest as UTF-8. For example, {0x68,0x69,0,0} gives
    * "hi", and an all-zero array gives "". Malformed UTF-8 does not throw: the String constructor
    * substitutes replacement characters. The hex fallback is used only when decoding throws.
    */
   public static String trimmedUtf8String(byte[] b) {
      if (b==null)return null;
      try {
         int len=b.length;
         do {
            if (len<=0)break;
            if (b[(len-1)]!=0)break;
            len--;
         } while (true);

         return new String(b,0,len,"UTF-8");
      } catch (Exception e) {
      }
      return bytesToHex(b);
   }

   public static byte[] utf8Bytes(String s) {
      // A null string gives null. The checked UnsupportedEncodingException is wrapped in an
      // unchecked RuntimeException that carries only its text.
      if (s==null)return null;
      try {
         return s.getBytes("UTF-8");
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   public static String replaceAllOccurrences(String s,String oldString,String newString) {
      // A blank s, including whitespace-only text, is returned unchanged, and so is a null or
      // empty oldString. Matches are found left to right and do not overlap, so ("aaa","aa","b")
      // gives "ba". A null newString is appended as the text "null".
      if (isBlank(s)||oldString==null||oldString.length()==0)return s;
      int index=0;
      StringBuffer sb=new StringBuffer();
      do {
         int oldIndex=index;
         index=s.indexOf(oldString,index);
         if (index<0) {
            // Restores the end of the last match, so the tail copy below starts there.
            index=oldIndex;
            break;
         }
         // Skips the copy when a match starts right where the previous one ended.
         if (index>oldIndex)sb.append(s.substring(oldIndex,index));
         sb.append(newString);
         index+=oldString.length();
      } while (true);

      sb.append(s.substring(index));
      return sb.toString();
   }

   /**
    * Replaces each key with its value, rendered by toStringOrEmpty. Keys are applied in Hashtable
    * enumeration order, which is unspecified. A later key can therefore also match text that an
    * earlier value inserted.
    */
   public static String replaceKeys(Hashtable values,String s) {
      if (values!=null) {
         Enumeration en=values.keys();
         while (en.hasMoreElements()) {
            String key=en.nextElement().toString();
            s=replaceAllOccurrences(s,key,toStringOrEmpty(values.get(key)));
         }
      }
      return s;
   }

   /**
    * The delimiter is literal text, not a regular expression. Empty parts are kept, including a
    * trailing one, so ("a,,b,",",") gives ["a","","b",""]. A null s gives null, and a string
    * without the delimiter gives a one-element array.
    */
   public static String[] split(String s,String delimiter) {
      if (s==null)return null;
      Vector parts=new Vector();
      int index=s.indexOf(delimiter);
      while (index>=0) {
         parts.addElement(s.substring(0,index));
         s=s.substring(delimiter.length()+index);
         index=s.indexOf(delimiter);
      }
      parts.addElement(s);
      String[] ret=new String[parts.size()];
      if (parts.size()>0) {
         for (int i=0;i<parts.size();i++)ret[i]=(String)parts.elementAt(i);
      }
      return ret;
   }

   // Keys within [from, to] sorted by insertion; unused trailing slots stay null
   public static String[] sortedKeysInRange(Hashtable h,boolean ascending,String from,String to) {
      // Insertion sort into an array sized for every key. Keys outside the inclusive range
      // from..to, measured by String.compareTo, are skipped, and a null bound leaves that side
      // open. For example, keys b, a, c in ascending order: b goes to slot 0, a moves b right and
      // takes slot 0, and c fills slot 2. A key that is not a String throws ClassCastException.
      int n=h.size();
      String[] ret=new String[n];
      Enumeration keys=h.keys();
      while (keys.hasMoreElements()) {
         String key=(String)keys.nextElement();
         if ((from!=null&&from.compareTo(key)>0)||(to!=null&&to.compareTo(key)<0))continue;
         for (int i=0;i<n;i++) {
            String current=ret[i];
            if (current==null) {
               ret[i]=key;
               break;
            }
            // In ascending order, the key goes before the first occupant that compares greater
            // than it; in descending order, the test is reversed. Hashtable keys are distinct, so
            // ties cannot occur.
            if ((ascending?current.compareTo(key):key.compareTo(current))>0) {
               // Shifts slots i..n-2 one place to the right. The last slot is always null here,
               // because fewer than n keys have been placed so far, so no key is lost.
               for (int j=n-2;j>=i;j--)ret[j+1]=ret[j];
               ret[i]=key;
               break;
            }
         }
      }
      return ret;
   }

   public static String substringBefore(String s,String delimiter) {
      // Uses the first occurrence and returns null when the delimiter is absent. For example,
      // ("a=b=c","=") gives "a", and substringAfter gives "b=c".
      int index=s.indexOf(delimiter);
      if (index<0)return null;
      return s.substring(0,index);
   }

   public static String substringAfter(String s,String delimiter) {
      int index=s.indexOf(delimiter);
      if (index<0)return null;
      return s.substring(delimiter.length()+index);
   }

   public static String newStringFromChars(char[] characters,int offset,int length) {
      char[] chars=null;
      // Uses the same range rule as subBytes. When the offset or length is out of range, chars
      // stays null, and new String(null) throws NullPointerException.
      if ((characters.length>offset)&&(offset>=0)&&(length>=0)) {
         length=Math.min(length,characters.length-offset);
         chars=new char[length];
         System.arraycopy(characters,offset,chars,0,length);
      }
      return new String(chars);
   }

   public static int checkNonNegative(int value) {
      // Zero is accepted; only negative values throw.
      if (value<0)throw new IllegalArgumentException();
      return value;
   }

   public static Object requireNonNull(Object obj,Object message){
      // String.valueOf turns a null message into the text "null".
      if(obj==null)throw new NullPointerException(String.valueOf(message));
      return obj;
   }

   public static boolean writeInternalFile(Context ctx,byte[] b,String fileName) {
      try {
         // Mode "rw" creates the file if it is missing. Writing starts at position 0.
         RandomAccessFile f=new RandomAccessFile(ctx.getFileStreamPath(fileName),"rw");
         try {
            f.write(b);
            // Cuts the file to the new size after writing, so a longer earlier file leaves no
            // stale tail. Any exception, including a failing close in the finally block, is logged
            // and gives false.
            f.setLength(b.length);
            return true;
         } finally{f.close();}
      } catch (Exception e) {
         android.util.Log.e("InternalFileStorage","Couldn't store the file in internal storage",e);
         return false;
      }
   }

   public static byte[] readInternalFile(Context ctx,String fileName) {
      try {
         RandomAccessFile f=new RandomAccessFile(ctx.getFileStreamPath(fileName),"r");
         try {
            // The whole file is read into one array whose size comes from the current file length.
            // A missing file throws FileNotFoundException, which is logged and gives null; an
            // empty file gives an empty array.
            byte[] b=new byte[(int)f.length()];
            f.readFully(b);
            return b;
         } finally{f.close();}
      } catch (Exception e) {
         android.util.Log.e("InternalFileStorage","Couldn't read the file from internal storage",e);
         return null;
      }
   }

    // Logs line by line, splitting lines longer than 4000 characters
    public static final void logChunked(int level, String message, Throwable t) {
        // Level 5 maps to Android priority 5 (WARN); every other level maps to 3 (DEBUG). Output
        // always goes under the tag "OkHttp".
        int logLevel = 5;
        if (level != 5) logLevel = 3;
        if (t != null) {
            // The stack trace follows a newline, so each of its lines is logged separately by the
            // loop below.
            message = new StringBuilder().append(message).append("\n").append(Log.getStackTraceString(t)).toString();
        }
        // An empty message logs nothing. A null message with no throwable throws
        // NullPointerException here.
        int length = message.length();
        int i = 0;
        while (i < length) {
            int newline = message.indexOf('\n', i);
            if (newline == -1) newline = length;
            while (true) {
                // Each piece ends at the newline or 4000 characters later, whichever comes first.
                // For example, a 9000-character line goes out as 4000, 4000 and 1000.
                int end = Math.min(newline, i + 4000);
                Log.println(logLevel, "OkHttp", message.substring(i, end));
                if (end >= newline) {
                    // end + 1 skips the newline character itself, so it is never printed.
                    i = end + 1;
                    break;
                }
                // The line is not finished yet, so the next piece starts exactly where this one
                // ended.
                i = end;
            }
        }
    }

    public static String[] splitIntoChunks(String text){
        if (text.length() > 1023){
            // Rounds the chunk count up: a length of 2500 gives 2500/1023 = 2 with remainder 454,
            // hence 3 chunks covering 0-1023, 1023-2046 and 2046-2500. Text of at most 1023
            // characters, including "", stays in one element.
            int size = (text.length()%1023==0)?text.length()/1023:(text.length()/1023+1);
            String[] ret=new String[size];
            for(int i=0;i<size;i++){
                final int endIndex = (i+1)*1023;
                ret[i]=text.substring(i*1023,(endIndex>text.length())? text.length():endIndex);
            }
            return ret;
        }else{
            return new String[]{text};
        }
    }

    public static final int checkRadix(int radix) {
        // 2..36 is the range that Character.MIN_RADIX and Character.MAX_RADIX allow.
        boolean inRange = (2 <= radix && radix <= 36);
        if(!inRange)throw new IllegalArgumentException((new StringBuilder()).append("radix ").append(radix).append(" was not in valid range ").append("2..36").toString());
        return radix;
    }

    public static final boolean charEquals(char c, char other, boolean ignoreCase){
        if(c == other)return true;
        if(!ignoreCase) {
            return false;
        } else {
            // Compares the uppercase forms first, then the lowercase forms of those uppercase
            // forms. The second test covers characters whose uppercase forms differ but whose
            // lowercase forms agree.
            char uppercase1 = Character.toUpperCase(c);
            char uppercase2 = Character.toUpperCase(other);
            if(uppercase1 != uppercase2 && Character.toLowerCase(uppercase1) != Character.toLowerCase(uppercase2))
                return false;
            else
                return true;
        }
    }

    // Adds the close failure to the original exception as suppressed, when the platform supports it
    public static final void closeAndAddSuppressed(Closeable closeable, Throwable exception) throws IOException {
        // With no pending exception, a close failure propagates directly. With a pending
        // exception, a close failure is attached to it and the method returns normally, so the
        // caller must still throw the original exception itself.
        try
        {
            if(closeable != null) {
                if(exception == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeException) {
                        // Throwable.addSuppressed rejects self-suppression with
                        // IllegalArgumentException, so the same object is not passed to it.
                        if (exception != closeException) {
                            // getMethod throws NoSuchMethodException rather than returning null
                            // when the method is absent. Like any failure of invoke, that
                            // exception reaches the outer catch.
                            Method addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
                            if (addSuppressed != null) addSuppressed.invoke(exception, closeException);
                        }
                    }

                }
            }
        }
        catch (Throwable t)
        {
            // rethrow passes the throwable on unchanged, so a checked exception, such as an
            // IOException from close, reaches the caller without being wrapped.
            throw rethrow(t);
        }
    }

    public static final Object createFailure(Throwable exception) {
        // The result is typed Object, so callers test for Failure with instanceof and read its
        // exception field.
        return new Failure(exception);
    }

    public static int compareUtf8(String lhs, String rhs) {
        // Null sides compare as "". String.compareTo orders by UTF-16 code units.
        return toStringOrEmpty(lhs).compareTo(toStringOrEmpty(rhs));
    }

    public static boolean isBlank(String s) {
        // trim removes every character up to ' ', so text made only of control characters also
        // counts as blank. Unicode spaces such as U+00A0 are not removed.
        if(s == null) return true;
        return s.trim().length() == 0;
    }

    public static final boolean isSpaceOrWhitespace(char c)
    {
        // The union matches both tab, which is whitespace but not a space character, and U+00A0,
        // which is a space character but not whitespace.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static final boolean isProbablyUtf8(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long size = buffer.size();
            // Copies at most the first 64 bytes into a separate buffer, so the caller's buffer is
            // not consumed.
            buffer.copyTo(prefix, 0L, size > 64L ? 64L : size);

            for(int i = 0; i < 16; ++i) {
                if(prefix.exhausted()) {
                    break;
                }

                // Decodes at most 16 code points. EOFException comes from a multi-byte character
                // cut off at the end of the copied prefix, and that case yields false. An empty
                // buffer yields true.
                int codePoint = prefix.readUtf8CodePoint();
                if(Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }

            return true;
        } catch (EOFException e) {
            return false;
        }
    }

   public static int[] vectorToIntArray(Vector v) {
      if (v==null)return new int[0];
      int n=v.size();
      int[] ret=new int[n];
      // A null Vector gives an empty array. A non-Integer element throws ClassCastException, and a
      // null element throws NullPointerException.
      for (int i=0;i<n;i++)ret[i]=((Integer)v.elementAt(i)).intValue();
      return ret;
   }

   public static String[] vectorToStringArray(Vector v) {
      // Unlike vectorToIntArray, a null Vector throws NullPointerException here.
      int n=v.size();
      String[] ret=new String[n];
      for (int i=0;i<n;i++)ret[i]=((String)v.elementAt(i));
      return ret;
   }

   public static String toStringOrEmpty(Object o) {
      // A null value gives "". Arrays are rendered element by element through toDisplayString.
      return (o != null)?toDisplayString(o):"";
   }

   public static String toStringMaybeUpper(Object s,boolean toUpper) {
      return toUpper?toStringOrEmpty(s).toUpperCase():toStringOrEmpty(s);
   }

   public static String toDisplayString(Object o) {
      if (o==null)return null;
      // byte[] and Object[] are listed element by element, and Object[] elements are rendered
      // recursively. Other array types, such as int[], fall through to toString; toDebugString
      // boxes int[] first so that it gets the element form.
      if (o instanceof byte[])return bytesToArrayString((byte[])o);
      if (o instanceof Object[])return arrayToString((Object[])o);
      return o.toString();
   }

   public static String bytesToArrayString(byte[] b) {
      if (b==null)return null;
      StringBuffer s=new StringBuffer("[");
      for (int i=0;i<b.length;i++) {
         // Bytes print as signed decimals, so {1,-1} gives "[1,-1]".
         if (i>0)s.append(',');
         s.append(b[i]);
      }

      return s.append("]").toString();
   }

   public static String arrayToString(Object[] v) {
      return arrayToStringWithNulls(v,true);
   }

   public static String arrayToStringWithNulls(Object[] v,boolean withNulls) {
      if (v==null)return null;
      StringBuffer s=new StringBuffer("[");
      boolean isFirst=true;
      for (int i=0;i<v.length;i++) {
         // When withNulls is false, null elements are skipped and isFirst places commas only
         // between the elements kept. When it is true, a null prints as "null". For example,
         // {"a",null,"b"} gives "[a,null,b]" or "[a,b]".
         if ((v[i]==null)&&(!withNulls))continue;
         if (isFirst) {
            isFirst=false;
         } else {
            s.append(',');
         }

         s.append(toDisplayString(v[i]));
      }

      return s.append("]").toString();
   }

   public static boolean parseLenientBoolean(String s) {
      if (s==null)return false;
      s=s.trim();
      // The non-short-circuit | evaluates all three tests. Matching ignores case and surrounding
      // whitespace, so " Yes " is true, while "on" and null are false.
      return s.equalsIgnoreCase("true")|s.equalsIgnoreCase("1")|s.equalsIgnoreCase("yes");
   }

   public static Hashtable deepCopy(Hashtable h) {
      Hashtable ret=new Hashtable();
      if (h==null)return ret;
      Enumeration keys=h.keys();
      while (keys.hasMoreElements()) {
         Object key=keys.nextElement();
         Object val=h.get(key);
         // Only nested Hashtables are copied; every other value object is shared with the source.
         // A null input gives a new empty table.
         if (val instanceof Hashtable)val=deepCopy((Hashtable)val);
         ret.put(key,val);
      }

      return ret;
   }

   public static void fillBytes(byte[] bytes,byte v) {
      for (int i=0;i<bytes.length;i++)bytes[i]=v;
   }

   public static boolean isNotEmpty(byte[] b) {
      return b != null && b.length > 0;
   }

   public static boolean isNotEmpty(Object[] os) {
      return os != null && os.length > 0;
   }

   public static String formatDecimalPlaces(double d,int dpc) {
      return formatDecimalPlaces(d,dpc,false);
   }

   public static String formatDecimalPlaces(double d,int dpc,boolean keepZeroDecimalSign) {
      double rval=d;
      // A negative dpc throws before any rounding takes place.
      if (dpc<0){
         throw new IllegalArgumentException();
      } else {   
         // new BigDecimal(double) holds the exact binary value of d, and HALF_EVEN rounds that
         // value. For example, 2.5 with dpc 0 gives 2. A NaN or infinite d makes this constructor
         // throw NumberFormatException.
         BigDecimal roundVal=new BigDecimal(rval);
         roundVal=roundVal.setScale(dpc, BigDecimal.ROUND_HALF_EVEN);
         rval=roundVal.doubleValue();

      }

      if (dpc<0)throw new IllegalArgumentException("Illegal value for number of decimal places "+dpc+". Should be 0 or more");
      // BigDecimal.valueOf uses the shortest decimal text of the rounded double, and toPlainString
      // avoids exponent notation. The text is then split at the point.
      String asString=BigDecimal.valueOf(rval).toPlainString();
      String rest=null,ret="";
      if (asString.contains(".")) {
         ret=asString.substring(0,asString.indexOf("."));
         rest=asString.substring(asString.indexOf(".")+1);
      } else {
         ret=asString;
      }

      // parseDouble of the fraction digits is zero exactly when they are all zeros, for example
      // "0" from "2.0".
      if ((rest!=null)&&(Double.parseDouble(rest)!=0)) {
         String out="";
         if (dpc>0) {
            // Pads short fractions with zeros up to dpc places. For example, 3.1 with dpc 3 gives
            // rest "1", which becomes ".100" and then "3.100". Longer fractions are cut to dpc
            // digits.
            if (isBlank(rest)||(dpc>rest.length())) {
               String delim=".";
               out=delim+rest;
               for (int j=rest.length();j<dpc;j++) {
                  out=out+"0";
               }

            } else {
               String delim=".";
               out=delim+rest.substring(0,dpc);
            }
         }

         ret=ret+out;
      } else {
         // With keepZeroDecimalSign, a whole result keeps no decimals, so 2.0 with dpc 2 gives
         // "2". Without it, dpc zeros follow a point: "2.00". With dpc 0, 1.5 rounds to "2".
         if (keepZeroDecimalSign) {
            ret=ret+"";
         } else {
            String rest1="";
            for (int j=0;j<dpc;j++)rest1=rest1+"0";
            ret=ret+((dpc>0)?"."+rest1:"");
         }

      }

      return ret;
   }

   /**
    * Parses input[pos, limit) into 16 bytes and returns null when the text is malformed. b is the
    * next byte to write, and compress records where "::" was seen. For example, "1::2" stores 1 in
    * bytes 0-1, reserves bytes 2-3 as zero, stores 2 in bytes 4-5, and then moves 2 to the end.
    */
   public static final InetAddress parseIpv6(String input,int pos,int limit) {
      byte[] address=new byte[16];
      int b=0;
      int compress=-1;
      int groupOffset=-1;
      int i=pos;
      while (true) {
         if (i>=limit)break;
         if (b==address.length)return null;

         // At most one "::" is allowed. Advancing b by 2 reserves one zero group, since "::"
         // stands for at least one group of zeros.
         if ((i+2<=limit)&&(input.regionMatches(i,"::",0,2))) {
            if (compress!=-1)return null;
            i+=2;
            b+=2;
            compress=b;
            if (i==limit)break;
         } else if (b!=0) {
            if (input.regionMatches(i,":",0,1)) {
               i++;
            } else if (input.regionMatches(i,".",0,1)) {
               // an embedded IPv4 address replaces the last group read
               if (!parseIpv4Number(input,groupOffset,limit,address,b-2))return null;
               b+=2;

               break;

            } else {
               return null;
            }
         }
         groupOffset=i;
         int value=0;
         for (;i<limit;i++){
            int c=Character.digit(input.charAt(i),16);
            if (c==-1)break;
            value=(value<<4)+c;

         }
         int groupLength=i-groupOffset;
         // A group must have one to four hex digits, so "12345" is rejected.
         if ((groupLength==0)||(groupLength>4))return null;

         address[(b++)]=((byte)(value>>>8&0xFF));
         address[(b++)]=((byte)(value&0xFF));
      }

      if (b!=address.length) {
         // Fewer than eight groups are allowed only with "::".
         if (compress==-1)return null;
         // Moves the groups read after "::" to the end of the array, then zeroes the gap. For
         // "::1", b is 4 and compress is 2: bytes 2-3 move to 14-15, and bytes 2-13 are cleared.
         System.arraycopy(address,compress,address,address.length-b+compress,b-compress);

         Arrays.fill(address,compress,compress+(address.length-b),(byte)0);
      }

      try {
         return InetAddress.getByAddress(address);
      } catch (UnknownHostException e) {
         // getByAddress throws UnknownHostException only for an illegal array length, and this
         // array always has 16 bytes.
         throw rethrow(e);
      }
   }

   private static final boolean parseIpv4Number(String input,int pos,int limit,byte[] address,int addressOffset) {
      int b=addressOffset;
      int i=pos;
      while (i<limit) {
         if (b==address.length)return false;

         if (b!=addressOffset) {
            // Every octet after the first must be preceded by a '.'. Any other trailing character
            // therefore makes the parse fail.
            if (input.charAt(i)!='.')return false;
            i++;
         }
         int value=0;
         int groupOffset=i;
         while (i<limit) {
            char c=input.charAt(i);
            if ((c<'0')||(c>'9'))break;
            // A zero value after at least one digit means the group began with '0' and continues,
            // so "01" and "00" are rejected, while "0" alone passes.
            if ((value==0)&&(groupOffset!=i))return false;
            value=value*10+c-48;
            // Each octet must stay at or below 255, and the check runs after each digit.
            if (value>255)return false;
            i++;
         }

         int groupLength=i-groupOffset;
         if (groupLength==0)return false;

         address[(b++)]=((byte)value);
      }

      return b==addressOffset+4;
   }

   public static final String canonicalHostname(String host) {
      // A colon marks an IP literal. Square brackets are stripped by narrowing pos and limit
      // rather than by copying the text.
      if (host.contains(":")) {
         InetAddress address;
         if ((host.startsWith("[")&&host.endsWith("]"))) {
            address=parseIpv6(host,1,host.length()-1);
         } else {
            address=parseIpv6(host,0,host.length());
         }
         if (address==null)return null;
         byte[] addressBytes=address.getAddress();
         if (addressBytes.length==16) {
            // the longest run of at least two zero groups is written as "::"
            int longestRunOffset=-1;
            int longestRunLength=0;
            for (int i=0;i<addressBytes.length;) {
               int currentRunOffset=i;
               // The inner loop advances over zero groups. It stops at index 16 before reading
               // past the array.
               for (;currentRunOffset<16&&(addressBytes[currentRunOffset]==0&&addressBytes[(currentRunOffset+1)]==0);currentRunOffset+=2) {
                  ;
               }

               int runLength=currentRunOffset-i;
               if ((runLength>longestRunLength)&&(runLength>=4)) {
                  longestRunOffset=i;
                  longestRunLength=runLength;
               }
               // The group at currentRunOffset is non-zero, or lies past the end, so the scan
               // resumes after it.
               i=currentRunOffset+2;
            }

            Buffer out=new Buffer();
            int i=0;
            while (i<addressBytes.length) {
               if (i==longestRunOffset) {
                  // 58 is ':'. At the start of the address, the separator written before the next
                  // group completes "::"; at the end, the extra colon below does. For example,
                  // "::1", "1::" and "1::2" all come out this way.
                  out.writeByte(58);
                  i+=longestRunLength;
                  if (i==16)out.writeByte(58);
                  continue;
               }
               if (i>0)out.writeByte(58);
               int groupValue=(addressBytes[i]&0xFF)<<8|addressBytes[(i+1)]&0xFF;
               // Writes the group in lowercase hex without leading zeros, so 0x0db8 becomes "db8".
               out.writeHexadecimalUnsignedLong(groupValue);
               i+=2;
            }

            return out.readUtf8();
         }
         if (addressBytes.length!=4) {
            throw new AssertionError((Object)("Invalid IPv6 address: '"+host+'\''));
         }
         return address.getHostAddress();
      }
      try {
         // IDN.toASCII turns Unicode labels into ASCII Punycode and throws
         // IllegalArgumentException when it cannot, which gives null. Locale.US keeps lowercasing
         // free of locale-specific mappings such as the Turkish dotless i.
         String encoded=IDN.toASCII(host);
         String lowerCase=encoded.toLowerCase(Locale.US);
         if (lowerCase.length() == 0) {
            return null;
         }

         for(int i = 0; i < lowerCase.length(); ++i) {
            char c = lowerCase.charAt(i);
            // Rejects control characters, DEL and above, and the characters space, #, %, /, :, ?,
            // @, [, backslash and ].
            if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
               return null;
            }
         }
         return lowerCase;
      } catch (IllegalArgumentException e) {
      }
      return null;
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The cast to T is erased, so no check happens at run time and t is thrown as it is. The
      // return type lets callers write "throw rethrow(t)", so the compiler sees that the path ends
      // there.
      throw (T)t;
   }

   // ---- The names under which the program calls the helpers above ----

   public static final String[] LOG_LEVELS=LOG_LEVEL_NAMES;
   public static final String[] logLevelNames=LOG_LEVEL_NAMES;

   /** A failed result, holding its exception. */
   public static final class Failure {
      /**
       * Holds whatever createFailure was given, including null.
       */
      public final Throwable exception;

      public Failure(Throwable exception) {
         this.exception=exception;
      }
   }

   public static boolean isEmpty(String s) {
      // Whitespace-only text is not empty here, unlike with isBlank.
      return s==null||s.length()==0;
   }

   public static boolean isEmptyString(String s) { return isEmpty(s); }
   public static boolean isPresent(String s) { return !isEmpty(s); }
   public static boolean isValid(String s) { return !isEmpty(s); }
   /**
    * Only null or "" falls back; "  " is returned as it is.
    */
   public static String valueOrDefault(String s,String fallback) { return isEmpty(s)?fallback:s; }

   public static boolean isEmpty(byte[] b) { return isNullOrEmpty(b); }
   public static boolean isEmptyBytes(byte[] b) { return isNullOrEmpty(b); }
   public static boolean isEmptyArray(byte[] b) { return isNullOrEmpty(b); }
   public static boolean isEmptyData(byte[] b) { return isNullOrEmpty(b); }
   public static boolean hasData(byte[] b) { return !isNullOrEmpty(b); }
   public static boolean hasBytes(byte[] b) { return !isNullOrEmpty(b); }
   public static boolean hasElements(Object[] os) { return isNotEmpty(os); }

   public static boolean areEqual(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean isSame(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean isEqual(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean equal(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean equalsText(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean isSameText(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean stringsEqual(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean equalsNullSafe(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean equalsSafe(String s1,String s2) { return equalsNullable(s1,s2); }
   public static int compare(String s1,String s2) { return compareUtf8(s1,s2); }
   public static int compareStrings(String s1,String s2) { return compareUtf8(s1,s2); }
   public static boolean contains(String s,String part) { return containsString(s,part); }
   public static boolean containsText(String s,String part) { return containsString(s,part); }
   public static int count(String s,char c) { return countChar(s,c); }
   public static int lastIndexOf(String s,char c) { return lastIndexOfChar(s,c); }

   /** A key with one more byte at its end, as the keys of an item's parts are made. */
   public static byte[] subKey(byte[] key,byte b) { return appendByte(key,b); }
   /**
    * Appends one byte to a copy of key. A null key gives a one-byte result.
    */
   public static byte[] deriveSubKey(byte[] key,byte b) { return appendByte(key,b); }
   public static byte[] deriveKey(byte[] key,byte b) { return appendByte(key,b); }
   public static byte[] deriveKeyBytes(byte[] key,byte b) { return appendByte(key,b); }
   /**
    * Concatenates key then salt; a null side contributes nothing.
    */
   public static byte[] deriveKey(byte[] key,byte[] salt) { return concatTwo(key,salt); }
   public static byte[] combine(byte[] b1,byte[] b2) { return concatTwo(b1,b2); }
   public static byte[] combineKeys(byte[] b1,byte[] b2) { return concatTwo(b1,b2); }
   public static byte[] combineBytes(byte[] b1,byte[] b2) { return concatTwo(b1,b2); }
   public static byte[] concat(byte[] b1,byte[] b2) { return concatTwo(b1,b2); }
   /**
    * Concatenates the three arrays in order, skipping any null one.
    */
   public static byte[] deriveIv(byte[] b1,byte[] b2,byte[] b3) { return concat3(b1,b2,b3); }
   public static boolean allEqual(Byte[] b) { return allBytesEqual(b); }
   public static boolean matches(byte[] b1,byte[] b2) { return bytesEqual(b1,b2); }
   public static boolean matches(String s1,String s2) { return equalsNullable(s1,s2); }
   public static boolean arrayEquals(byte[] b1,byte[] b2) { return bytesEqual(b1,b2); }
   /**
    * Zeroes the array in place; null is ignored.
    */
   public static void clear(byte[] b) { if (b!=null)fillBytes(b,(byte)0); }
   public static void writeInt(int value,byte[] bs,int i) { writeIntBigEndian(value,bs,i); }
   public static void writeLong(long value,byte[] bs,int i) { writeLongBigEndian(value,bs,i); }

   /** Binary values as hex, so that they can stand in text between letter markers. */
   public static String bytesToString(byte[] b) { return b==null?null:bytesToHex(b); }
   /**
    * Gives lowercase hex, two characters per byte, and null for null.
    */
   public static String encode(byte[] b) { return bytesToString(b); }
   public static String toHex(byte[] b) { return bytesToString(b); }
   public static String toKeyPart(byte[] b) { return bytesToString(b); }
   public static String toPrintable(byte[] b) { return bytesToString(b); }
   public static String toDisplayHex(byte[] b) { return bytesToString(b); }
   public static String formatBytes(byte[] b) { return bytesToString(b); }
   /**
    * Decodes hex pairs, ignores an odd last character, and maps null to null.
    */
   public static byte[] stringToBytes(String s) { return s==null?null:hexToBytes(s); }
   public static byte[] decode(String s) { return stringToBytes(s); }
   public static byte[] decodeBytes(String s) { return stringToBytes(s); }
   /**
    * Returns longToHex text, so 255 gives "ff".
    */
   public static String intToString(long value) { return longToHex(value); }
   public static String keyOf(long value) { return longToHex(value); }
   public static String encodeId(long value) { return longToHex(value); }
   public static String formatId(long value) { return longToHex(value); }
   /**
    * Parses base 16, so "10" gives 16.
    */
   public static long stringToLong(String s) { return hexToLong(s); }
   public static long parseNumber(String s) { return hexToLong(s); }

   /** Text bytes as UTF-8. */
   public static String bytesToText(byte[] b) { return trimmedUtf8String(b); }
   /**
    * decode(byte[]) decodes UTF-8 after trimming trailing zeros, while decode(String) decodes hex.
    */
   public static String decode(byte[] b) { return trimmedUtf8String(b); }
   public static String decodeText(byte[] b) { return trimmedUtf8String(b); }
   public static String decodeString(byte[] b) { return trimmedUtf8String(b); }
   public static String decodeBytes(byte[] b) { return trimmedUtf8String(b); }
   public static byte[] toBytes(String s) { return utf8Bytes(s); }
   public static byte[] getBytes(String s) { return utf8Bytes(s); }
   public static byte[] encodeText(String s) { return utf8Bytes(s); }

   public static String toSafeString(Object o) { return toStringOrEmpty(o); }
   public static String toText(Object o) { return toStringOrEmpty(o); }
   public static String describe(Object o) { return toStringOrEmpty(o); }
   /**
    * Returns "" for null and the same string otherwise.
    */
   public static String normalize(String s) { return toStringOrEmpty(s); }
   public static String normalizeString(String s) { return toStringOrEmpty(s); }
   /**
    * toUpperCase without an argument uses the default locale.
    */
   public static String format(String s,boolean toUpper) { return toStringMaybeUpper(s,toUpper); }
   public static String formatText(String s,boolean toUpper) { return toStringMaybeUpper(s,toUpper); }
   public static String resolveText(String s,boolean toUpper) { return toStringMaybeUpper(s,toUpper); }
   public static String applyCase(String s,boolean toUpper) { return toStringMaybeUpper(s,toUpper); }
   public static String applyStyle(String s,boolean toUpper) { return toStringMaybeUpper(s,toUpper); }
   public static String transformText(String s,boolean toUpper) { return toStringMaybeUpper(s,toUpper); }
   public static String format(double d,int dpc) { return formatDecimalPlaces(d,dpc); }
   /**
    * The float is widened to double first. 0.1f becomes 0.100000001490116..., which dpc 2 rounds
    * to "0.10".
    */
   public static String formatFloat(float f,int dpc,boolean keepZeroDecimalSign) { return formatDecimalPlaces(f,dpc,keepZeroDecimalSign); }
   public static String formatNumber(double d) { return formatDoubleDot(d); }
   /**
    * This format overload returns int[] from a Vector of Integers.
    */
   public static int[] format(Vector v) { return vectorToIntArray(v); }
   /**
    * An int[] is boxed first, so it prints as "[1,2]" instead of the array's identity text.
    */
   public static String toDebugString(Object o) { return o instanceof int[]?arrayToString(boxIntArray((int[])o)):toStringOrEmpty(o); }

   public static String formatValues(byte[][] values,boolean withNulls) {
      if (values==null)return null;
      String[] texts=new String[values.length];
      // Each byte array becomes hex, and a null entry stays null. With withNulls false, the nulls
      // are dropped, so {{1,2},null} gives "[0102]".
      for (int i=0;i<values.length;i++)texts[i]=bytesToString(values[i]);
      return arrayToStringWithNulls(texts,withNulls);
   }

   /** Backslashes and the quote (single or double) are escaped. */
   public static String escape(String s,boolean singleQuote) {
      // Backslashes are doubled before the quotes are escaped, so the backslashes added for quotes
      // are not doubled again. For example, it's becomes it\'s when singleQuote is true.
      if (s==null)return null;
      return replaceAllOccurrences(replaceAllOccurrences(s,"\\","\\\\"),singleQuote?"'":"\"",singleQuote?"\\'":"\\\"");
   }

   /** The text with its surrounding double quotes, if any, taken off. */
   public static String unwrapString(String s) {
      // Only one outer pair is removed, and inner quotes are kept. A lone '"' is returned
      // unchanged because it is shorter than 2.
      if (s!=null&&s.length()>=2&&s.charAt(0)=='"'&&s.charAt(s.length()-1)=='"')return s.substring(1,s.length()-1);
      return s;
   }

   /** The format with %s standing for the text; an empty format gives the text itself. */
   public static String applyFormat(String format,String s) {
      // Replaces every "%s" with s, so ("<%s>","a") gives "<a>". A null s is inserted as "null".
      return isEmpty(format)?s:replaceAllOccurrences(format,"%s",s);
   }

   /**
    * Returns the StringBuilder itself. A null s1 starts it empty, and a null s2 is appended as
    * "null".
    */
   public static StringBuilder join(String s1,String s2) { return new StringBuilder(toStringOrEmpty(s1)).append(s2); }

   public static String joinText(String s1,String s2) {
      // A blank side counts as absent, and two present sides are joined by one space. When both
      // sides are blank, s1 is returned, so (null,null) gives null.
      if (isBlank(s2))return s1;
      if (isBlank(s1))return s2;
      return s1+" "+s2;
   }

   public static String joinPath(String dir,String path) {
      // Adds a slash only when neither side has one at the join, so ("a","b") gives "a/b". When
      // both sides have one, both are kept: ("a/","/b") gives "a//b".
      if (isEmpty(dir))return path;
      if (isEmpty(path))return dir;
      return dir.endsWith("/")||path.startsWith("/")?dir+path:dir+"/"+path;
   }

   /** Whether the url lies below the root. */
   public static boolean matchesHost(String url,String root) {
      // A plain text-prefix test; the url is not parsed.
      return url!=null&&root!=null&&url.startsWith(root);
   }

   /** The n-th of the parts that ch divides the text into, or null. */
   public static String getPart(String s,char ch,int n) {
      // Part 0 is the text before the first ch, and ("a.b.c",'.',1) gives "b". An index past the
      // last part gives null.
      String rest=s==null?null:substringAfterNthChar(s,ch,n);
      if (rest==null)return null;
      int end=rest.indexOf(ch);
      return end<0?rest:rest.substring(0,end);
   }

   public static String replace(String s,String oldString,String newString) { return replaceAllOccurrences(s,oldString,newString); }
   public static String replaceAll(String s,String oldString,String newString) { return replaceAllOccurrences(s,oldString,newString); }
   public static String replaceText(String s,String oldString,String newString) { return replaceAllOccurrences(s,oldString,newString); }
   public static String translate(Hashtable values,String s) { return replaceKeys(values,s); }
   public static String resolve(Hashtable values,String s) { return replaceKeys(values,s); }
   public static String resolveVariables(Hashtable values,String s) { return replaceKeys(values,s); }
   public static String describeValue(Hashtable values,String s) { return replaceKeys(values,s); }
   public static String formatValue(Hashtable values,String s) { return replaceKeys(values,s); }
   public static String replaceKeysWithValues(Hashtable values,String s) { return replaceKeys(values,s); }

   /** The value stored under the key as text, or the key itself when there is none. */
   public static String lookup(Hashtable values,String key) {
      // A null table, a null key or a missing entry gives the key back. Stored values are rendered
      // by toDisplayString.
      Object value=values==null||key==null?null:values.get(key);
      return value==null?key:toDisplayString(value);
   }

   public static String lookupByKey(Hashtable values,String key) { return lookup(values,key); }
   public static String getParam(Hashtable values,String key) { return lookup(values,key); }

   public static String[] splitString(String s,String delimiter) { return split(s,delimiter); }
   public static String[] sortedKeys(Hashtable h,boolean ascending,String from,String to) { return sortedKeysInRange(h,ascending,from,to); }
   public static String[] getKeys(Hashtable h,boolean ascending,String from,String to) { return sortedKeysInRange(h,ascending,from,to); }
   public static String[] keysOf(Hashtable h,boolean ascending,String from,String to) { return sortedKeysInRange(h,ascending,from,to); }
   public static Object[] toArray(int[] values) { return boxIntArray(values); }
   public static int[] toIntArray(Integer[] b) { return unboxIntArray(b); }
   public static int[] toIntArray(Vector v) { return vectorToIntArray(v); }
   public static String[] toStringArray(Vector v) { return vectorToStringArray(v); }
   public static Enumeration snapshot(Enumeration e) { return copyEnumeration(e); }
   public static Enumeration copyOf(Enumeration e) { return copyEnumeration(e); }
   public static void putAll(Hashtable from,Hashtable to) { copyInto(from,to); }
   public static void copyEntries(Hashtable from,Hashtable to) { copyInto(from,to); }
   /**
    * Elements already in to are skipped, as are repeats within from.
    */
   public static void copyElements(Vector from,Vector to) { addAllDistinct(from,to); }
   public static Object mergeValue(Object o1,Object o2,Object base) { return mergeThreeWay(o1,o2,base); }
   /**
    * Pads with zeros only; a longer s is never cut.
    */
   public static String leftPad(int len,String s) { return padLeftZeros(len,s); }
   public static String padLeft(int len,String s) { return padLeftZeros(len,s); }
   public static boolean parseBoolean(String s) { return parseLenientBoolean(s); }

   public static File getInternalDir(Context ctx) { return getFilesDirectory(ctx); }
   public static File getInternalStorageDir(Context ctx) { return getFilesDirectory(ctx); }
   public static File getBaseDir(Context ctx) { return getFilesDirectory(ctx); }
   /**
    * Overwrites the whole file, truncating any old tail, and gives false on failure.
    */
   public static boolean writeFile(Context ctx,byte[] b,String fileName) { return writeInternalFile(ctx,b,fileName); }
   public static boolean saveToFile(Context ctx,byte[] b,String fileName) { return writeInternalFile(ctx,b,fileName); }
   public static byte[] readFile(Context ctx,String fileName) { return readInternalFile(ctx,fileName); }

   /** The decimal number in text, or fallback when text is null or no number. */
   public static int parseInt(String text, int fallback) {
      // Trims first, so " 42 " gives 42. Values outside the int range, such as "3000000000", give
      // the fallback.
      try {
         return text == null ? fallback : Integer.parseInt(text.trim());
      } catch (NumberFormatException e) {
         return fallback;
      }
   }

   /** The prefix, the exception (class and message) and the suffix, as error reports give it. */
   public static String describe(Throwable exception, StringBuilder prefix, String suffix) {
      // Appends to the caller's StringBuilder, so a reused builder keeps the earlier text.
      // Throwable.toString gives the class name, followed by ": message" when the message is not
      // null.
      return prefix.append(exception).append(suffix).toString();
   }
}
