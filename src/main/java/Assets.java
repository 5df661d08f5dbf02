import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resource loading, random numbers and the sine table.
 */
public final class Assets {

    /**
     * Resources are read through this class; MainCanvas sets it to its own.
     */
    static Class resourceClass = Assets.class;
    private static final Random random = new Random();
    /**
     * sin of 0 to 90 degrees in 8.8 fixed point (256 = 1.0).
     */
    private static final short[] SINES = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
        88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
        165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
        222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251,
        252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256
    };

    /**
     * The image, or null when the resource is missing or unreadable.
     */
    static Image loadImage(String name) {
        try {
            InputStream in = Assets.resourceClass.getResourceAsStream(name);
            if (in == null) {
                return null;
            }

            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The image cut into columns x rows frames of equal size.
     */
    static Sprite loadSprite(String name, int columns, int rows) {
        Image image = Assets.loadImage(name);
        if (image == null) {
            return null;
        }

        // columns and rows must not be 0. Sprite also rejects frames that do not divide the image
        // evenly.
        return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
    }

    /**
     * Assets caches nothing, so releasing only asks the collector to run.
     */
    static void releaseResources() {
        System.gc();
    }

    /**
     * A number from 0 to n - 1.
     */
    static int randomInt(int n) {
        // The unsigned shift clears the sign bit, so the remainder is never negative. n must be
        // above 0; 0 throws ArithmeticException.
        return (Assets.random.nextInt() >>> 1) % n;
    }

    static int sin(int degrees) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90 and the next step makes it
        // 270.
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }

        if (angle <= 90) {
            return Assets.SINES[angle];
        }

        if (angle <= 180) {
            // The second quadrant mirrors the first: sin(150) = SINES[30] = 128, that is 0.5.
            return Assets.SINES[180 - angle];
        }

        if (angle <= 270) {
            // The third quadrant is the first negated: sin(210) = -SINES[30] = -128.
            return -Assets.SINES[angle - 180];
        }

        return -Assets.SINES[360 - angle];
    }

    static int cos(int degrees) {
        // A quarter turn ahead: cos(0) = sin(90) = 256.
        return Assets.sin(degrees + 90);
    }
}
