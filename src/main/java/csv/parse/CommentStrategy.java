package csv.parse;

/**
 * Names of the strategies that tell the parser how to handle comments.
 */
public abstract class CommentStrategy {

    public static String commentStrategyName(int strategy) {
        // Codes 1 to 3 map to NONE, SKIP and READ; any other code prints the text "null".
        return switch (strategy) {
            case 1 -> "NONE";
            case 2 -> "SKIP";
            case 3 -> "READ";
            default -> "null";
        };
    }
}
