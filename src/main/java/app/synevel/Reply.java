package app.synevel;

import app.dispatch.TextBuilder;
import app.util3.StringUtils2;

/**
 * Reply holds values describing a response to a previously sent question.
 */
public class Reply {

  /**
   * the question number
   */
  public short qnum;

  /**
   * the page number
   */
  public short pnum;

  /**
   * the next page number
   */
  public short nnum;

  /**
   * the question checksum
   */
  public short qctn;

  /**
   * the answer checksum
   */
  public short qcta;

  /**
   * the page identifiers by index
   */
  public final byte[][] pids = new byte[64][];

  /**
   * the parsed local answers
   */
  public byte[][] answers;

  public byte[] data;

  /**
   * the parsed reply items
   */
  public ReplyItem[] restrictions = null;

  public int nnumCount = 0;

  /**
   * the INVAL value
   */
  public Long inval = null;

  /**
   * Parses page identifiers from a string of index/value pairs, each index
   * being terminated by 'K' and each value by 'V'
   * @param text the string to parse
   * @return the page identifiers by index
   */
  public static byte[][] parsePids(String text) {
    // Indices must lie in 0..63; a larger index throws ArrayIndexOutOfBoundsException.
    byte[][] ids = new byte[64][];
    String text2 = text.trim();
    int i = 0, j = 0;

    // Input form is indexKvalueV repeated, for example "3KabV12KcdV" fills slots 3 and 12. An
    // empty or blank string returns an all-null table.
    while (text2.length() > 0) {
      // Each pair needs a 'K' before its 'V'; a missing marker gives -1 and substring throws.
      i = text2.indexOf('K');
      j = text2.indexOf('V');
      String text3 = text2.substring(0, i);  // pair index
      String text4 = text2.substring(i+1, j); // pair value
      int index = (int)StringUtils2.parseNumber(text3);
      ids[index] = StringUtils2.decode(text4);
      // The rest of the text after 'V' is taken as is, so whitespace between pairs ends up inside
      // the next index text.
      text2 = text2.substring(j+1);
    }
    return(ids);
  }

  @Override
  public String toString() {
    StringBuffer buf = TextBuilder.newBuffer("reply=[QNUM=");

    buf.append(qnum).
      append("; PNUM=").append(pnum).
      append("; NNUM=").append(nnum).
      append("; QCTN=").append(qctn).
      append("; QCTA=").append(qcta).
      append("; INVAL=").append(inval);
    if (pids != null) {
      for (int i = 0; i < pids.length; i++) {
        if (pids[i] != null) {
          buf.append("; PID").append(i).append('=').
            append(StringUtils2.bytesToHex(pids[i]));
        }
      }
    }

    // Slots of pids that are null are skipped, so only filled indices appear in the output.
    return(buf.append(']').toString());
  }
}
