package unnamed;

/**
 * Compared by turn priority through matches(); the sprites and stat fields are filled by
 * loadStats() and init() after the empty constructor runs.
 */
public final class Combatant implements Matcher {
    AnimatedSprite sprite;
    AnimatedSprite spare;
    AnimatedSprite anchor;
    String name;
    int hp;
    int mp;
    int startX;
    int startY;
    int attack;
    int defense;
    int speed;
    int critRate;
    int accuracy;
    int evasion;
    public int priority;
    private int baseSpeed;
    int rage;
    int actTimer = 0;
    byte mode;
    int id;
    public int damage;
    public LinkedCollection stats = new LinkedCollection();
    public LinkedCollection buffs = new LinkedCollection();
    public LinkedCollection debuffs = new LinkedCollection();
    public LinkedCollection effects = new LinkedCollection();
    public LinkedCollection statuses = new LinkedCollection();
    public boolean[] hitFlags;
    public int[] statusTurns;
    public byte[] slots;
    private int[] buffer;
    public boolean[] visited;
    public byte[] frames;
    public boolean locked = false;
    public boolean active;
    public int turnCount = 0;
    public byte kind;
    public int score;
    public int tick;
    public String label = "";

    Combatant() {
    }

    /**
     * Expects at least 8 entries in this order: hp, mp, attack, defense, accuracy, evasion, critRate,
     * speed. Speed also seeds baseSpeed and priority.
     */
    final void loadStats(int[] values) {
        this.hp = values[0];
        this.mp = values[1];
        this.attack = values[2];
        this.defense = values[3];
        this.speed = values[7];
        this.critRate = values[6];
        this.accuracy = values[4];
        this.evasion = values[5];
        this.baseSpeed = this.speed;
        // Only ids 0 to 2 set rage from GameState; at any other id rage keeps its previous
        // value.
        if (this.id < 3) {
            this.rage = GameState.unitStates[this.id].rage;
        }
        this.priority = this.baseSpeed;
        this.buffer = new int[20];
        for (int index = 0; index < this.buffer.length; ++index) {
            this.buffer[index] = 0;
        }
        // One slot per entry of Assets.flagByteDefs, so that table must be loaded before this runs.
        this.slots = new byte[Assets.flagByteDefs.length];
    }

    /**
     * Call this after id and mode are set. Mode 1 uses the shared frame set of its id; every
     * other mode gets its own visited array sized from that id's flags.
     */
    public final void init() {
        this.hitFlags = new boolean[GameState.unitStates[0].flags.length];
        this.statusTurns = new int[GameState.unitStates[0].flags.length];
        if (this.mode == 1) {
            this.frames = GameState.unitStates[this.id].flagBytes;
        } else {
            this.visited = new boolean[GameState.unitStates[this.id].flags.length];
        }
    }

    final void castSkill() {
        this.sprite.setFrame(1);
        this.sprite.player.setLoopFrame(-1);
    }

    final void defend() {
        this.sprite.setFrame(2);
        this.sprite.player.setLoopFrame(-1);
    }

    final void rest() {
        this.sprite.setFrame(2);
        this.sprite.player.setLoopFrame(-1);
    }

    final void move() {
        this.sprite.setFrame(0);
        this.sprite.setPosition(this.startX, this.startY);
        this.sprite.player.setLoopFrame(0);
    }

    final void useItem() {
        this.sprite.setFrame(3);
        this.sprite.player.setLoopFrame(-1);
    }

    final void special() {
        this.sprite.setFrame(4);
        this.sprite.player.setLoopFrame(-1);
    }

    /**
     * Only frame 3 falls back to frame 0 once it has finished; the other frames stay on their last
     * frame until another action sets one.
     */
    final void endTurn() {
        if (this.sprite.finished && this.sprite.currentFrame == 3) {
            this.sprite.setFrame(0);
        }
        this.sprite.update();
    }

    /**
     * Equal priorities return true, so ties count as a match. Passing anything that is not a
     * Combatant throws ClassCastException.
     */
    public final boolean matches(Object o) {
        if (this.priority < ((Combatant) o).priority) {
            return false;
        }
        return true;
    }
}
