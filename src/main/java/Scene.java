/**
 * Default scene: every hook does nothing except paint, which fills the play area black.
 */
public class Scene {

    public void onEnter(CLMIDlet midlet) {
    }

    public void update(int elapsed) {
    }

    public void paint(GameScreen canvas) {
        canvas.fillRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, 0xFF000000);
    }

    public void onKeyPressed(int command) {
    }

    public void onKeyReleased(int command) {
    }
}
