/*
 * A layer of the menu engine: GameEngine keeps up to three of them, paints them in the order they
 * were added and reports node changes, key commands, menu actions and show/hide events to each.
 * The lock queries let every layer veto a node or an item. GameCanvas is the one layer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameLayer
{
    /** Called when the engine leaves node fromNode for node toNode. */
    void loadScreen(int fromNode, int toNode);

    /** Paints the layer; bit 8 of the result hides the engine's soft-key images. */
    int paintItems(Graphics g);

    /** Called once per engine update, after the keys and events were handled. */
    void updateTimers();

    /** A selection move: 0 up, 1 down, 2 left, 3 right. */
    void applyItem(int direction);

    /** A menu action code with the current node and the action's target node. */
    void handleCommand(int command, int node, int target);

    /** Item lock checked on entry (effect slot 5); false hides the item. */
    boolean canEnter(int lock, int node, int parent);

    /** Node lock checked before a node is entered; false skips the node. */
    boolean canActivate(int lock, int node, int parent);

    /** Item exit lock (effect slot 6), also checked on entry; false skips the item. */
    boolean canExit(int lock, int node, int parent);

    /** Event bit 1, queued when the canvas is hidden. */
    void refreshSound();

    /** Event bit 4, queued when the canvas is shown again. */
    void resetTimer();
}
