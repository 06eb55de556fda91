package navigation;

/**
 * Pairs a prepared answer with its key.
 */
public class NavigationAnswer {

    public final PreparedAnswer answer;
    public final String answerKey;
    public final boolean replaceable;
    /** The key and the flag under the names the screens read them by. */
    public final String key;
    public final boolean temporary;
    
    /**
     * @param preparedAnswer The answer to be associated. Must be != null.
     * @param callerResponsible Stored as {@link #replaceable}.
     */
    public NavigationAnswer(PreparedAnswer preparedAnswer, boolean callerResponsible) throws IllegalStateException {
        // answerKey is read from preparedAnswer right away, so null is rejected first.
        if (preparedAnswer == null) {
            throw new IllegalStateException("Initializing the NavigationAnswer with preparedAnswer null is not allowed.");
        }
        
        this.answer = preparedAnswer;
        this.answerKey = preparedAnswer.getKey();
        this.replaceable = callerResponsible;
        this.key = this.answerKey;
        this.temporary = callerResponsible;
    }

}
