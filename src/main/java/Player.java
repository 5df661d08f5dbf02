import javax.microedition.lcdui.game.Sprite;

public final class Player {

    int posX;
    int posY;
    int velX;
    int velY;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int facing = 1;
    Sprite sprite;
    int animState;
    int animCounter;
    int bobPhase;
    int health;
    int maxHealth;
    int weapon;
    int energy;
    int shield;
    int coins;
    int lives;
    int score;
    int[] unlocks = new int[4];
    int[] slotKind = new int[8];
    int[] slotCount = new int[8];
    int[] slotState = new int[8];
    int kills1;
    int total1;
    int kills2;
    int total2;
    int kills3;
    int total3;
    int kills4;
    int timeMs;
    int hurtTimer;
    int alertTimer;
    int flag;
    boolean hidden;
    int charge;
    boolean meleeActive;
    int hitRangeX;

    final void teleport(int fx, int fy, boolean keep) {
    }

    final void damage(int amount) {
    }

    final void reset() {
    }
}
