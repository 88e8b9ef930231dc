/**
 * Hands the shared StageContext instance to GameMidlet as the first scene the canvas runs.
 */
public class Beijing extends GameMidlet {
    protected final Playable createScene() {
        return StageContext.getInstance();
    }
}
