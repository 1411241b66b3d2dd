package unnamed;

/**
 * Compared by turn priority through matches(); the sprites and stat fields are filled by
 * loadStats() and init() after the empty constructor runs.
 */
public final class Combatant implements Matcher {
    AnimatedSprite machine;
    AnimatedSprite spare;
    AnimatedSprite anchor;
    String name;
    int x;
    int y;
    int startX;
    int startY;
    int width;
    int height;
    int speed;
    int power;
    int defense;
    int agility;
    public int priority;
    private int baseSpeed;
    int range;
    int counter = 0;
    byte mode;
    int level;
    public int rank;
    public LinkedCollection stats = new LinkedCollection();
    public LinkedCollection buffs = new LinkedCollection();
    public LinkedCollection debuffs = new LinkedCollection();
    public LinkedCollection effects = new LinkedCollection();
    public LinkedCollection inventory = new LinkedCollection();
    public boolean[] hitFlags;
    public int[] damage;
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
     * Expects at least 8 entries in this order: x, y, width, height, defense, agility, power,
     * speed. Speed also seeds baseSpeed and priority.
     */
    final void loadStats(int[] values) {
        this.x = values[0];
        this.y = values[1];
        this.width = values[2];
        this.height = values[3];
        this.speed = values[7];
        this.power = values[6];
        this.defense = values[4];
        this.agility = values[5];
        this.baseSpeed = this.speed;
        // Only levels 0 to 2 set range from GameState; at any other level range keeps its previous
        // value.
        if (this.level < 3) {
            this.range = GameState.unitStates[this.level].mark;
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
     * Call this after level and mode are set. Mode 1 uses the shared frame set of its level; every
     * other mode gets its own visited array sized from that level's flags.
     */
    public final void init() {
        this.hitFlags = new boolean[GameState.unitStates[0].flags.length];
        this.damage = new int[GameState.unitStates[0].flags.length];
        if (this.mode == 1) {
            this.frames = GameState.unitStates[this.level].flagBytes;
        } else {
            this.visited = new boolean[GameState.unitStates[this.level].flags.length];
        }
    }

    final void castSkill() {
        this.machine.setFrame(1);
        this.machine.player.setLoopFrame(-1);
    }

    final void defend() {
        this.machine.setFrame(2);
        this.machine.player.setLoopFrame(-1);
    }

    final void rest() {
        this.machine.setFrame(2);
        this.machine.player.setLoopFrame(-1);
    }

    final void move() {
        this.machine.setFrame(0);
        this.machine.setPosition(this.startX, this.startY);
        this.machine.player.setLoopFrame(0);
    }

    final void useItem() {
        this.machine.setFrame(3);
        this.machine.player.setLoopFrame(-1);
    }

    final void special() {
        this.machine.setFrame(4);
        this.machine.player.setLoopFrame(-1);
    }

    /**
     * Only frame 3 falls back to frame 0 once it has finished; the other frames stay on their last
     * frame until another action sets one.
     */
    final void endTurn() {
        if (this.machine.finished && this.machine.currentFrame == 3) {
            this.machine.setFrame(0);
        }
        this.machine.update();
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
