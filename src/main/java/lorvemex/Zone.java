/*
 * Declares a zone's grid size, dimensions, index, start and end index, header, footer and caption,
 * margin, origin, images and per-panel labels, plus the signature reads for a question view. The
 * signature defaults reuse getters from the last group: the caption answer supplies the signature
 * bytes, id and key, and the file answer supplies the field id and name. Ink colour and ink width
 * come from the secondary and primary styles respectively.
 */
package lorvemex;

import accessor.BooleanFlagReader;
import app.style.EdgeInsets;
import app.style.Point2;
import formdata.MapDataSource;

public interface Zone extends MapDataSource, BooleanFlagReader {

  int getColumnCount();

  int getHeight();

  int getRowCount();

  int getWidth();

  int getIndex();

  String getFooter();

  short getStartIndex();

  String getLabel(int panelId);

  short getEndIndex();

  String getCaption();

  String getHeader();

  EdgeInsets getMargin();

  Point2 getOrigin();

  boolean isScrollable();

  boolean isVisible();

  byte[] getIconData();

  byte[] getImageData();

  // Read by the question views of app.screen2 and app.app.screen2.

  default String getChoice(int index) { return getAnswerLabel(index); }

  /**
   * getChoiceCount bounds the indexes passed to getChoice, which reads getAnswerLabel.
   */
  default int getChoiceCount() { return getCount(); }

  default short getFieldId() { return getFileAnswerId(); }

  default String getFieldName() { return getFileClientKey(); }

  /**
   * The file name is the zone's caption, not a value taken from the file answer.
   */
  default String getFileName() { return getCaption(); }

  /**
   * Colour comes from the secondary style, while width on the next line comes from the primary
   * style.
   */
  default int getInkColor() { return getSecondaryStyle(); }

  default int getInkWidth() { return getPrimaryStyle(); }

  int getMinPixelCount();

  int getMinPoints();

  String getPromptText();

  default byte[] getSignatureBytes() { return getCaptionData(); }

  default short getSignatureFieldId() { return getCaptionId(); }

  default String getSignatureFieldName() { return getCaptionKey(); }

  boolean isEnabled();

  /**
   * Follows hasFileAnswer, so a zone with no file answer asks for no count.
   */
  default boolean needsSignatureCount() { return hasFileAnswer(); }

  // The question's own reads (app.survey2.QuestionnaireController): the caption answer (value
  // code 73) holds the signature, the file answer (74) the count of its strokes.
  boolean usesStoredAnswers();
  boolean isFilterEnabled();
  boolean restoresAnswers();
  boolean hasValidation();
  boolean isQuestionnaire();
  boolean isEditable();
  String getCaptionKey();
  byte[] getCaptionData();
  byte[] getSecurityImage();
  short getCaptionId();
  Point2 getWatermark();
  short getFileAnswerId();
  String getFileClientKey();
  int getPrimaryStyle();
  int getSecondaryStyle();
  int getAccentColor();
  int getTextColor();
  boolean isCaptionSimple();
  boolean hasFileAnswer();
  EdgeInsets getEdgeInsets();
  String getAnswerLabel(int index);
  int getCount();
}
