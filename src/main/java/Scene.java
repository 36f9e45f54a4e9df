/**
 * Default scene that does nothing except clear the screen to black.
 */
public class Scene {

    public void onEnter(CLMIDlet midlet) {
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void paintBackground(GameScreen canvas) {
        // fillRect includes both corners, so subtracting 1 fills exactly the whole canvas.
        canvas.fillRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, 0xFF000000);
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }
}
