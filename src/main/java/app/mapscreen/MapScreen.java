package app.mapscreen;

import app.dispatch.AppConfig;
import app.dispatch.TextBuilder;
import app.survey.ui.AnswerManager;
import lorvemex.Filter;
import app.masterdata.Answer;
import app.masterdata.Question;
import navigation.CycleState;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import app.directions.DirectionsFetcher;
import app.directions.Route2;
import app.directions.Waypoint;
import app.util3.StringUtils2;
import app.util2.ValueUtils;
import survey.validation.AnswerValidator;
import screen.ScreenSearchHelper;
import callback.DbNames;
import app.error.AppException;
import app.coroutines.OptionsContext;
import app.manager.ServiceManager;
import app.access.DataAccessManager;
import app.menu.SynevelQuestionState;
import config.AnswerTypes;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapScreen
   extends AnswerManager
   implements Filter
{
   /**
    * Null until onEnter runs. refreshState, partitionEntries, getTravelMode, getMapType,
    * isActiveRoute and isRouting all dereference it, so onEnter must come first.
    */
   public RouteSettings routeSettings;
   /**
    * Last fetched route. It is reset to null when routing is off or fewer than two waypoints
    * exist, but it keeps its old value when a fetch fails.
    */
   public Route2 route = null;

   public MapScreen(
      int id_,
      boolean loading_,
      ServiceManager sm_,
      AppConfig context2_,
      CycleState cycleState_,
      Question answerContainer_,
      DataAccessManager daManager_,
      SynevelQuestionState state_)
   {
      super(id_, loading_, sm_, context2_, cycleState_, answerContainer_, daManager_, state_);
   }

   public static String extractAnswerText(String responseText)
      throws IllegalArgumentException
   {
      if (!(StringUtils2.isEmpty(responseText)))
      {
         final String[] parts = StringUtils2.splitString(responseText, "\u00a4");
         if (parts != null)
         {
            if (parts.length == 1)
            {
               return parts[0];
            }
            else if (parts.length >= 2)
            {
               return parts[1];
            }
         }
      }
      throw new IllegalArgumentException(
         DbNames.concat("Could not parse coordinates from answerText=", responseText));
   }

   public static double[] parseCoordinates(String responseText)
      throws IllegalArgumentException
   {
      if (!(StringUtils2.isEmpty(responseText)))
      {
         if (StringUtils2.countChar(responseText, '\u00a4') > 0)
         {
            final String[] parts = StringUtils2.splitString(responseText, "\u00a4");
            if (parts == null || parts.length < 2)
            {
               throw new IllegalArgumentException(
                  DbNames.concat("Invalid answerText for map pin answerText=", responseText));
            }
            responseText = parts[1];
         }
         final String answerText = extractAnswerText(responseText);
         final String colon = ":";
         final String comma = ",";
         // Coordinates are separated by ':' if the text contains one, otherwise by ','
         final String delimiter = (splitOrEmpty(responseText, colon).length <= 0) ? comma : colon;
         final String[] parts = splitOrEmpty(answerText, delimiter);
         if (parts.length == 2)
         {
            try
            {
               return new double[]{
                  Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
            }
            catch (NumberFormatException ex)
            {
               throw new IllegalArgumentException(ex);
            }
         }
      }
      throw new IllegalArgumentException();
   }

   /**
    * Tries a map pin's reply text first, then the answer's text resolved through map. A null
    * answer or a failure at both steps ends in {0, 0}, which rebuildRoute treats as having no
    * position.
    */
   public static double[] coordinatesOf(PreparedAnswer answer, Hashtable map)
   {
      String coordinates;
      if (answer != null)
      {
         if (AnswerTypes.isMapPin(answer.valueCode))
         {
            try
            {
               return parseCoordinates(answer.getReplyText());
            }
            catch (IllegalArgumentException ex)
            {
               // Fall back to the answer text
            }
         }
         try
         {
            coordinates = StringUtils2.getParam(map, answer.answerText);
            return parseCoordinates(coordinates);
         }
         catch (IllegalArgumentException ex)
         {
            // No valid coordinates in the answer text
         }
      }
      return new double[]{ 0, 0 };
   }

   /**
    * Returns an empty array both when the delimiter is absent and when splitString gives null, so
    * callers test length instead of null. coordinates must be non-null because contains is called
    * on it.
    */
   public static String[] splitOrEmpty(String coordinates, String delimiter)
   {
      final String[] parts = (coordinates.contains(delimiter)
         ? StringUtils2.splitString(coordinates, delimiter)
         : null);
      return (parts == null) ? new String[0] : parts;
   }

   @Override
   public void onInit()
   {
      clearAnswers(true, false);
   }

   @Override
   public boolean isSelectable(int answerIndex)
   {
      // Only map-pin answers that are currently selected are selectable; isExcluded returns false
      // for these before it asks the validator.
      byte answerType = getAnswerType(answerIndex);
      return AnswerTypes.isMapPin(answerType)
         && isAnswerSelected(answerIndex);
   }

   @Override
   public PreparedReply createReply(Answer answer)
   {
      byte attributeType = answer.attributeType;
      // Strip the high bit from the attribute type
      boolean hasText = ((attributeType & ~0x7f) == 0);
      // A negative byte such as 0x82 fails the check above and is masked to 0x02; values 0 to 127
      // are used unchanged.
      if (!hasText)
      {
         attributeType &= 0x7f;
      }
      // Map-pin types get their reply from toReply; every other type goes through toReplyOrNull.
      return (!(AnswerTypes.isMapPin(attributeType)))
         ? toReplyOrNull(answer)
         : ((AnswerTypes.isMapPin(attributeType))
               ? toReply(answer)
               : toReply(answer));
   }

   @Override
   public void onEnter()
   {
      // Starts from defaults (no routing, STANDARD map, inactive, driving) so the getters work
      // before refreshState parses the stored settings.
      routeSettings = new RouteSettings();
   }

   @Override
   public void refreshState(boolean requery)
   {
      // The type-34 answer carries the route options string; its text is resolved through
      // answersByKey before parsing.
      final PreparedAnswer optionsAnswer = answerTable.findByType((byte) 34);
      String answerValue = null;
      answerValue = StringUtils2.getParam(answersByKey, optionsAnswer.answerText);
      // A failed parse or rebuild resets every field to defaults, discarding whatever parse had
      // already set, and the route is not rebuilt after the reset.
      try
      {
         routeSettings.parse(answerValue);
         rebuildRoute();
      }
      catch (Exception ex)
      {
         routeSettings = new RouteSettings();
      }
      // With nothing selected, the type-34 options answer becomes the selection.
      if (selection == null)
      {
         final PreparedAnswer answer = answerTable.findByType((byte) 34);
         selection = new NavigationAnswer(answer, false);
      }
   }

   @Override
   public PreparedAnswer[][] partitionEntries(Enumeration answers)
   {
      // partitionAnswers groups the type-34 answers; result[1] holds the rest, which are filtered
      // and sorted only while routing is on.
      final PreparedAnswer[][] result = partitionAnswers(answers,
         new short[]{ 34 });
      if (routeSettings.routing)
      {
         final PreparedAnswer[] noGroupAnswers = result[1];
         final Vector llt_d = new Vector();
         for (int i_ = 0; i_ < noGroupAnswers.length; i_++)
         {
            final PreparedAnswer answer = noGroupAnswers[i_];
            // A map pin whose resolved text the validator marks as excluded is reported through
            // errorHandler and dropped, so it never reaches the sorted result.
            if (AnswerTypes.isMapPin(answer.valueCode) && AnswerValidator.isExcludedAnswer(StringUtils2.getParam(answersByKey, answer.answerText)))
            {
               final String msg_ =
                  "Answers in the map screen defined as draggable pin may not be defined as part of a route. (answerKey="+answer.answerId+" clientKey="+answer.clientKey+
                  " answerText="+StringUtils2.getParam(answersByKey, answer.answerText);
               final AppException e_ = new AppException((short) 279, msg_, null, (byte) 2);
               errorHandler.reportException(e_);
            }
            else
               llt_d.add(answer);
         }
         final PreparedAnswer[] nongroupAnswersToSort = PreparedAnswer.toArray(llt_d);
         ValueUtils.sortArray(nongroupAnswersToSort, 0, nongroupAnswersToSort.length - 1, null);
         // Only the answers that passed the filter are sorted and written back in place of the
         // original result[1].
         result[1] = nongroupAnswersToSort;
      }
      return result;
   }

   @Override
   public int getNumberPart(int index)
   {
      String answerText = getAnswerCaption(index);
      final String[] parts = AnswerTypes.split(answerText, "\u00a4");
      return (parts.length < 3)
         ? styleSource.customOptions.getDefaultColor()
         : StringUtils2.parseInt(parts[2], styleSource.customOptions.getDefaultColor());
   }

   @Override
   public void removeAnswer(short ak_, String lt_) throws Exception
   {
      removeAnswer2(ak_, lt_);
   }

   @Override
   public String getTravelMode()
   {
      return routeSettings.travelMode;
   }

   @Override
   public boolean isExcluded(int i_index)
   {
      // Selected map pins are never excluded. Any other answer is excluded exactly when
      // AnswerValidator.isExcludedAnswer accepts its caption resolved through answersByKey.
      // rebuildRoute uses this as its waypoint filter.
      if (isSelectable(i_index))
         return false;
      final String answerText = getAnswerCaption(i_index);
      final String lt_ = StringUtils2.getParam(answersByKey, answerText);
      return (AnswerValidator.isExcludedAnswer(lt_));
   }

   @Override
   public PreparedReply[] getReplies()
   {
      final Vector llt_d = new Vector();
      // The result starts with the first selected reply, if there is one, followed by each map-pin
      // answer in the order getAll returns them.
      final PreparedReply[] askAnswers = getSelectionArray();
      if (askAnswers.length != 0)
         llt_d.add(askAnswers[0]);

      final PreparedAnswer[] replies = answerTable.getAll();
      for (int i_ = 0; i_ < replies.length; i_++)
      {
         final PreparedAnswer answer = replies[i_];
         if (AnswerTypes.isMapPin(answer.valueCode))
            llt_d.addElement(answer);
      }
      final PreparedReply[] result = new PreparedReply[llt_d.size()];
      llt_d.copyInto(result);
      return result;
   }

   @Override
   public String getSeparator(int index)
   {
      // An out-of-range index, unresolvable text or text without ':' all give ','. Only text whose
      // coordinate part contains ':' gives ':', which matches the delimiter rule in
      // parseCoordinates.
      final PreparedAnswer answer =
         (index < answerTable.items.length) ? answerTable.items[index] : null;
      if (answer != null)
      {
         final String responseText = StringUtils2.getParam(answersByKey, answer.answerText);
         try
         {
            final String answerText = extractAnswerText(responseText);
            if (splitOrEmpty(answerText, ":").length > 0)
               return ":";
         }
         catch (IllegalArgumentException ex)
         {
            // No answer text, use the default separator
         }
      }
      return ",";
   }

   public final void rebuildRoute()
   {
      // With routing off the route is cleared; otherwise waypoints are collected, and at least two
      // are needed before DirectionsFetcher is called.
      if (routeSettings.routing)
      {
         final Waypoint[] waypoints;
         if (routeSettings.routing)
         {
            // Collect the coordinates of all route answers
            final int count = getCount();
            final Vector points = new Vector();
            for (int i_ = 0; i_ < count; i_++)
            {
               final double latitude = getLatitude(i_);
               final double longitude = getLongitude(i_);
               // Only answers that isExcluded accepts become waypoints. A point is skipped when
               // either coordinate is exactly 0, which also drops the {0, 0} that coordinatesOf
               // returns for unparsable answers.
               if (isExcluded(i_) && latitude != 0.0 && longitude != 0.0)
                  points.add(new Waypoint(latitude, longitude));
            }
            final int size = points.size();
            waypoints = new Waypoint[size];
            for (int i_ = 0; i_ < size; i_++)
               waypoints[i_] = (Waypoint) points.get(i_);
         }
         else
         {
            waypoints = new Waypoint[0];
         }
         // With fewer than two waypoints the route is cleared, since a fetch needs a start and an
         // end.
         if (waypoints.length >= 2)
         {
            try
            {
               route = new DirectionsFetcher(waypoints, routeSettings.travelMode, services).fetchRoute();
            }
            catch (Exception ex)
            {
               // On a failed fetch the previous route is kept, and the error is reported with the
               // first and last waypoint.
               final Waypoint startPoint = waypoints[0];
               final Waypoint endPoint = waypoints[waypoints.length - 1];
               final StringBuffer msg = TextBuilder.create("Could not fetch route for MapScreen: [start=")
                  .append(startPoint.toString())
                  .append(", end=")
                  .append(endPoint.toString())
                  .append("]");
               AppException error = new AppException((short) 279, msg.toString(), ex, (byte) 2);
               errorHandler.reportException(error);
            }
         }
         else
         {
            route = null;
         }
      }
      else
      {
         route = null;
      }
   }

   @Override
   public String getFieldText(int index)
   {
      // An index past the end of the table passes a null answer on to getFieldSegment.
      final PreparedAnswer answer =
         (index < answerTable.items.length) ? answerTable.items[index] : null;
      return ScreenSearchHelper.getFieldSegment(0, answer, answersByKey);
   }

   @Override
   public PreparedAnswer findNewestAnswer()
   {
      // The newest answer is taken to be the current selection.
      return getSelectedAnswer();
   }

   @Override
   public void onExit()
   {
   }

   @Override
   public Route2 getRoute()
   {
      return route;
   }

   @Override
   public String getMapType()
   {
      return routeSettings.mapType;
   }

   @Override
   public boolean isActiveRoute()
   {
      return routeSettings.active;
   }

   public boolean hasAssignedAnswer()
   {
      return hasAssignment();
   }

   @Override
   public boolean isRouting()
   {
      return routeSettings.routing;
   }

   @Override
   public double getLatitude(int index)
   {
      // This is element 0 of coordinatesOf, so an out-of-range index or an unparsable answer gives
      // 0.0.
      final PreparedAnswer answer =
         (index < answerTable.items.length) ? answerTable.items[index] : null;
      return coordinatesOf(answer, answersByKey)[0];
   }

   @Override
   public void setAnswers(Answer[] replies)
   {
      addAnswers(replies);
   }

   @Override
   public double getLongitude(int index)
   {
      // This is element 1 of coordinatesOf, with the same 0.0 fallback as getLatitude.
      final PreparedAnswer answer =
         (index < answerTable.items.length) ? answerTable.items[index] : null;
      return coordinatesOf(answer, answersByKey)[1];
   }

   @Override
   public void applyReply(PreparedReply reply)
   {
      // The lookup result is used without a null check, so the reply's id and client key must
      // match an answer in answerTable.
      final PreparedAnswer answer = answerTable.find(reply.answerId, reply.getClientKey());
      if (AnswerTypes.isMapPin(answer.valueCode))
      {
         if (selection != null)
         {
            final PreparedAnswer oldAnswer = selection.answer;
            // Moving to a pin clears the mark on the previous selection, unless the new answer is
            // also a route point.
            if (!(AnswerTypes.isRoutePoint(answer.valueCode)))
            {
               oldAnswer.setReplyMarked(false);
            }
         }
         // In a temporary event state the pin is only selected; its reply text is neither checked
         // nor stored.
         final boolean useScreenState_ = eventState.isTemporary();
         if (useScreenState_)
         {
            selection = new NavigationAnswer(answer, false);
         }
         else if (answer.isSimple)
         {
            // Otherwise a simple pin stores the reply only if it parses as two coordinates. A bad
            // reply has its text set to null instead.
            try
            {
               parseCoordinates(reply.getReplyText());
               updateReply(reply);
            }
            catch (IllegalArgumentException ex)
            {
               reply.replyText = null;
            }
         }
      }
      else
      {
         final boolean useScreenState = eventState.isTemporary();
         final boolean paging = eventState.isNotifying();
         final String answerKey = reply.getKey();
         final String replyText = reply.getReplyText();
         final boolean unanswered = StringUtils2.isEmpty(replyText);
         // A non-empty reply becomes the new selection after the old selection is refreshed,
         // unless the old one has value code 75.
         if (!unanswered)
         {
            // While notifying, an answer without text is marked changed before the reply is
            // applied.
            if (paging && !(answer.hasText()))
            {
               changes.markChanged(answerKey);
            }
            if (selection != null)
            {
               final PreparedAnswer oldAnswer = selection.answer;
               if (oldAnswer.valueCode != 75)
               refreshAnswer(oldAnswer, true);
            }
            AnswerTypes.applyReply(reply, answer.answerText, questionType, answer.valueCode, eventState.isLeavingAssignments());
            answer.copyReplyFrom(reply);
            selection = new NavigationAnswer(answer, false);
         }
         else // Reply text is empty
         {
            // An empty reply drops the selection only when the selection points at this same
            // answer and the state is not temporary. The empty reply is still copied into the
            // answer.
            if (selection != null && StringUtils2.equalsSafe(selection.answerKey, answer.getKey())
                && !useScreenState)
            {
               selection = null;
            }
            if (answer.hasText() && paging)
            {
               changes.markChanged(answer.getKey());
            }
            answer.copyReplyFrom(reply);
         }
      }
   }

   @Override
   public void linkAnswer(PreparedAnswer answer, PreparedReply reply)
   {
      final byte valueCode = answer.valueCode;
      // Route points that are not map pins are left untouched; only answers that are neither go
      // through AnswerTypes.applyValue.
      if (AnswerTypes.isRoutePoint(valueCode) || AnswerTypes.isMapPin(valueCode))
      {
         if (AnswerTypes.isMapPin(valueCode))
         {
            if (reply != null)
            {
               try
               {
                  parseCoordinates(reply.getReplyText());
                  final String[] lt_ = StringUtils2.splitString(answer.answerText, "\u00a4");
                  if (lt_.length > 1)
                  {
                     answer.answerText = answer.answerText.replace(lt_[1], reply.getReplyText());
                  }
               }
               catch (IllegalArgumentException ex)
               {
                  // Do nothing
               }
            }
         }
      }
      else
      {
         AnswerTypes.applyValue(answer, answer.answerText, answer.type, answer.valueCode, false);
      }
   }

   /**
    * The flags from here on are fixed for this screen: not standalone, no timer, always enabled,
    * not persistent and not local only.
    */
   public boolean isStandalone()
   {
      return false;
   }

   public boolean hasTimer()
   {
      return false;
   }

   @Override
   public boolean isEnabled()
   {
      return true;
   }

   public boolean isPersistent()
   {
      return false;
   }

   public boolean isLocalOnly()
   {
      return false;
   }
}
