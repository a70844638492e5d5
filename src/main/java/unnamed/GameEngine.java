/*
 * Runs a table-driven screen graph loaded once from a resource. Each node is a 13-int record, each
 * action a 5-int record, and each effect (a selectable entry of a node) an 8-int record. update
 * polls keys every frame. It moves the selection among the current node's effects or runs node
 * actions, which dispatchAction turns into node entry, neighbour, parent or link moves, or
 * activation. enterNode skips blocked nodes, recomputes the target's lock flags in leaveNode, and
 * copies the target's record into activeNode. Up to three GameLayer objects decide the lock checks
 * and are told about screen changes, commands, selection moves, paints and timer events. update
 * needs loadLevel and a first enterNode call, since it indexes the tables with currentNode.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏引擎
 */
public final class GameEngine implements CommandListener
{
    ////////////////////////////////////////////////////////////////
    //  常量

    //节点的各个字段对应的下标
    private static final int NODE_TYPE = 0;         //类型
    private static final int NODE_IMAGE = 1;        //图片资源
    private static final int NODE_LEFT_ACTION = 3;       //向左按键动作
    private static final int NODE_RIGHT_ACTION = 4;      //向右按键动作
    private static final int NODE_SOFT_LEFT_ACTION = 5;  //左软键动作
    private static final int NODE_SOFT_RIGHT_ACTION = 6; //右软键动作
    private static final int NODE_LEFT_INDEX = 8;   //下一节点
    private static final int NODE_RIGHT_INDEX = 9;  //上一节点
    private static final int NODE_LOCK_TYPE = 10;   //锁类型
    private static final int NODE_EFFECT_COUNT = 11; //效果表数目
    //效果表的各个字段对应的下标
    private static final int EFFECT_ENTER_ACTION = 1;   //确认时触发的动作
    private static final int EFFECT_ENTER_TRIGGER = 2;  //确认时触发的第二个动作
    private static final int EFFECT_ENTER_INDEX = 3;    //效果引用的节点下标
    private static final int EFFECT_LOCK_ENTER = 5;     //检查锁类型
    private static final int EFFECT_LOCK_EXIT = 6;      //检查锁类型
    /**
     * Bit 0x1 is set when the enter lock fails and bit 0x2 when the exit lock fails. leaveNode
     * recomputes both each time the node is entered, overwriting the loaded values.
     */
    private static final int EFFECT_STATE_FLAGS = 7;    //进入和离开节点的锁条件
    //动作表的各个字段对应的下标
    private static final int ACTION_LEFT_ACTION = 0;
    private static final int ACTION_RIGHT_ACTION = 1;
    private static final int ACTION_TARGET = 2;
    private static final int ACTION_IMAGE = 3;

    ////////////////////////////////////////////////////////////////
    //数据表

    //图片表
    private static int[] imageIds;
    //动作表
    private static int[] actionTable;
    //节点表
    private static int[] nodeTable;
    //效果表
    private static int[][] nodeEffects;

    ////////////////////////////////////////////////////////////////

    //当前节点下标
    private static int currentNode = -1;
    //上级节点下标
    private static int[] parentIndex;
    //跳转节点下标
    private static int[] linkIndex;
    //节点效果索引
    private static int[] selectedIndex;

    ////////////////////////////////////////////////////////////////

    //图层表
    private static GameLayer[] layers = new GameLayer[3];
    /**
     * Number of filled slots in layers; at most 3.
     */
    private static int layerCount;

    //屏幕大小
    private static int screenWidth;
    private static int screenHeight;

    //是否启用额外的右软键按键
    private static boolean extraSoftKeysEnabled = true;

    //是否已经加载
    private static boolean loaded;

    //帧计数
    private static int tickCount;
    //最后一次指令
    private static int lastCommandType;
    //缓冲区
    private static int[] scratchNode = new int[13];
    /**
     * Copy of the current node's record; getNodeData hands this array out for the current node.
     */
    private static int[] activeNode = new int[13];
    /**
     * Snapshot of the current node's effects, taken after leaveNode has updated their lock flags.
     */
    private static int[] activeEffects;
    /**
     * Shared buffer returned by getActionData; each call overwrites it.
     */
    private static int[] scratchAction = new int[5];
    //模态状态
    private static int modalState = 0;
    //按键掩码
    private static int keyMask;
    //待触发事件
    private static int pendingEvents;

    private GameEngine() {}

    /**
     * After a successful load, later calls return immediately. A version mismatch or an exception
     * leaves loaded false, so another call reads the resource again. All numbers are read as
     * signed shorts, so -1 in the data survives as -1 meaning "none".
     */
    public static final void loadLevel(String resource)
    {
        if (loaded)
            return;

        DataInputStream dis = null;
        try
        {
            //开始读取
            dis = ResourceStore.openStream (resource);

            //版本号(UTF)
            String ver = dis.readUTF ();
            //版本不符则跳过
            if (!ver.equals ("0.1"))
            {
                // Closed here because returning early skips the close at the end.
                dis.close ();
                return;
            }

            //图片表
            imageIds = new int[dis.readUnsignedShort () * 1];
            for (int i = 0, len = imageIds.length / 1; i < len; ++i)
                for (int j = 0; j < 1; ++j)
                    imageIds[i * 1 + j] = dis.readShort ();

            //动作表
            actionTable = new int[dis.readUnsignedShort () * 5];
            // Five shorts per action.
            for (int i = 0, len = actionTable.length / 5; i < len; ++i)
                for (int j = 0; j < 5; ++j)
                    actionTable[i * 5 + j] = dis.readShort ();

            //节点表
            nodeTable = new int[dis.readUnsignedShort () * 13];
            //上级节点表
            parentIndex = new int[nodeTable.length / 13];
            //跳转节点表
            GameEngine.linkIndex = new int[nodeTable.length / 13];
            // -1 means no parent or link recorded yet.
            for (int i = 0, len = nodeTable.length / 13; i < len; ++i)
            {
                GameEngine.parentIndex[i] = -1;
                GameEngine.linkIndex[i] = -1;
            }
            //当前选项表
            selectedIndex = new int[nodeTable.length / 13];
            //效果表
            nodeEffects = new int[nodeTable.length / 13][];
            // Each node reads 11 shorts into slots 0..10, then its effect count goes into both
            // slot 11 and slot 12. Example: node 2 with 3 effects sets nodeTable[37] and
            // nodeTable[38] to 3, then reads 24 shorts into nodeEffects[2].
            for (int i = 0, len = nodeTable.length / 13; i < len; ++i)
            {
                //读取节点数据
                for (int j = 0; j < 11; ++j)
                    nodeTable[i * 13 + j] = dis.readShort (); //节点

                //处理查询表
                int ec = dis.readUnsignedShort ();
                //效果表数目
                nodeTable[i * 13 + NODE_EFFECT_COUNT] = ec;
                //效果表数目副本
                nodeTable[i * 13 + 12] = ec;

                //创建节点效果表
                nodeEffects[i] = new int[ec * 8];

                //读查询表
                for (int j = 0; j < ec; ++j)
                    for (int k = 0; k < 8; ++k)
                        nodeEffects[i][j * 8 + k] = dis.readShort (); //效果表
            }

            //关闭
            dis.close ();

            loaded = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
            ResourceStore.close (dis);
        }
    }

    ////////////////////////////////////////////////////////////////

    /**
     * 设置屏幕大小
     * @param w 宽
     * @param h 高
     */
    public static final void setScreenSize(int w, int h)
    {
        // Used only to place the soft-key images in paintLayers.
        GameEngine.screenWidth = w;
        GameEngine.screenHeight = h;
    }

    /**
     * 添加图层（图层添加有顺序，先绘制早添加的图层）
     * @param layer 图层
     * @return 是否成功
     */
    public static final boolean addLayer(GameLayer layer)
    {
        // Layers are drawn and notified in the order they were added. A null layer, or a fourth
        // one, is rejected.
        if (layer == null || layerCount >= 3)
            return false;
        layers[layerCount ++] = layer;
        return true;
    }

    ////////////////////////////////////////////////////////////////
    /**
     * 进入指定子节点
     * @param target 节点下标
     * @param setParent 是否设置上级节点（下级节点）
     */
    public static final void enterNode(int target, boolean setParent)
    {
        // Indexes outside 0..20 are ignored.
        if (target < 0 || target >= 21)
        {
            return;
        }

        if (currentNode != -1) {
            // Bit 0x1 in the departing node's flag word keeps its selection; otherwise it is reset
            // to 0.
            if ((nodeTable[currentNode * 13 + NODE_TYPE + 7] & 0x1) == 0)
                selectedIndex[currentNode] = 0;

            if (setParent) {
                parentIndex[target] = currentNode;
            }

            // A target with bit 0x4 records the departing node as its link, unless both already
            // share the same link.
            if ((nodeTable[target * 13 + NODE_TYPE + 7] & 0x4) != 0)
                if (linkIndex[target] == -1 || linkIndex[target] != linkIndex[currentNode])
                    linkIndex[target] = currentNode;
        }

        // The node's lock type is passed to every layer; one refusal blocks entry.
        int id = nodeTable[target * 13 + NODE_LOCK_TYPE];
        boolean allowed = canActivate(id, target);

        //移动方向
        boolean left = lastCommandType == 2;

        int last = target;
        // A blocked node is skipped by following its left index when lastCommandType is 2,
        // otherwise its right index, until an allowed node is found.
        while (!allowed)
        {
            target = nodeTable[target * 13 + (left ? NODE_LEFT_INDEX : NODE_RIGHT_INDEX)];
            if (target == -1)
            {
                // The chain ran out. Example: 5 is blocked, its next is 7, also blocked, and 7's
                // next is -1; node 7's soft-left action runs and the current node stays.
                runActions (last, NODE_SOFT_LEFT_ACTION);
                return;
            }

            //目标节点
            id = nodeTable[target * 13 + NODE_LOCK_TYPE];
            allowed = canActivate(id, target);
            last = target;
        }

        //离开节点
        leaveNode(currentNode, target);
        //进入新的节点
        currentNode = target;

        //复制节点数据
        if (currentNode != -1)
        {
            // Copied after leaveNode, so activeNode and activeEffects reflect the freshly computed
            // lock flags.
            System.arraycopy (nodeTable, currentNode * 13, activeNode, 0, activeNode.length);
            activeEffects = new int[nodeEffects[currentNode].length];
            System.arraycopy (nodeEffects[currentNode], 0, activeEffects, 0, activeEffects.length);
        }
    }

    /**
     * 离开节点执行的操作
     * @param current 当前节点
     * @param target 目标节点
     */
    private static final void leaveNode(int current, int target)
    {
        // For each of the target's effects, the two lock bits are recomputed, and the first effect
        // with neither bit set becomes the selection. If every effect is locked, the selection
        // falls back to 0. Example: with effect 0 enter-locked, effect 1 is selected. Flag 0x1000
        // on the target disables the extra soft-key bits used in update. Layers are then told
        // about the screen change.
        if (target != -1)
        {
            //获取当前节点数据
            getNodeData (current);

            //获取目标节点数据
            int[] node = getNodeData (target);

            //效果数量
            int eLength = nodeTable[target * 13 + NODE_EFFECT_COUNT];
            //查询表
            int[] ec = nodeEffects[target];

            //复位当前选项
            selectedIndex[target] = -1;

            //遍历效果表
            for (int i = 0; i < eLength; ++i)
            {
                //当前效果偏移量
                int j = i * 8;

                //检查访问条件
                int lock = ec[j + EFFECT_LOCK_ENTER];
                //锁定条件不空
                if (lock != -1 && !canEnter (lock, target))
                    ec[j + EFFECT_STATE_FLAGS] |= 0x1; //锁定标志
                else
                    ec[j + EFFECT_STATE_FLAGS] &= ~0x1;
                //检查访问条件
                lock = ec[j + EFFECT_LOCK_EXIT];
                //锁定条件不空
                if (lock != -1 && !canExit (lock, target))
                    ec[j + EFFECT_STATE_FLAGS] |= 0x2; //锁定标志
                else
                    ec[j + EFFECT_STATE_FLAGS] &= ~0x2;

                //检查无当前选项
                if (selectedIndex[target] == -1 &&
                    (ec[j + EFFECT_STATE_FLAGS] & 0x1) == 0 &&
                    (ec[j + EFFECT_STATE_FLAGS] & 0x2) == 0)
                    selectedIndex[target] = i;
            }
            //无当前选项
            if (selectedIndex[target] == -1)
                selectedIndex[target] = 0;

            //检查特殊处理
            if ((node[NODE_TYPE + 7] & 0x1000) != 0)
                extraSoftKeysEnabled = false;
            else
                extraSoftKeysEnabled = true;
        }

        //遍历图层
        for (int i = 0; i < layerCount; ++i)
            layers[i].loadScreen(current, target);
    }

    /**
     * 绘制图层
     * @param g 画笔
     */
    public static final void paintLayers(Graphics g)
    {
        // The layers' return values are combined with OR; bit 8 from any layer suppresses the
        // soft-key images.
        int paintResult = 0;
        //绘制图层
        for (int i = 0; i < layerCount; ++i)
            paintResult |= layers[i].paintItems(g);

        // Soft-key images are also hidden whenever modalState is non-zero.
        if ((paintResult & 8) == 0 && GameEngine.modalState == 0)
        {
            g.setColor(0xFFFFFF);

            //左键
            int li = activeNode[GameEngine.NODE_SOFT_LEFT_ACTION];
            // The action's image field indexes imageIds, which holds the resource id passed to
            // ResourceStore.getImage.
            if (li != -1)
            {
                //查动作表
                int[] ac = getActionData(li);
                //绘制节点图片
                g.drawImage(ResourceStore.getImage(imageIds[ac[ACTION_IMAGE] * 1 + 0]),
                        2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            //右键
            int ri = activeNode[GameEngine.NODE_SOFT_RIGHT_ACTION];
            // Same lookup for the right soft key, anchored at the bottom-right corner.
            if (ri != -1)
            {
                //查动作表
                int[] ac = getActionData(ri);
                //绘制节点图片
                g.drawImage(ResourceStore.getImage(imageIds[ac[ACTION_IMAGE] * 1 + 0]),
                            screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * 逻辑帧
     */
    public static final void update()
    {
        //右软键按键集合
        int softKeys = 262144;
        // The extra bits stay off while the current node has flag 0x1000, as set in leaveNode.
        if (extraSoftKeysEnabled)
            softKeys |= 0x180000;

        //读取当前节点
        int type = nodeTable[currentNode * 13 + NODE_TYPE];
        //读取节点条件
        int flags = nodeTable[currentNode * 13 + NODE_TYPE + 7];

        //按键处理
        if (isKeyPressed(33024))
            moveSelection (1);
        else if (isKeyPressed(16388))
            moveSelection (0);
        else if (isKeyPressed(4112))
        {
            // The node's left action runs first, then the selection move with type 2. Only one
            // branch of this chain acts per frame, in the order listed.
            runNodeAction (NODE_LEFT_ACTION);
            moveSelection (2);
        }
        else if (isKeyPressed(8256))
        {
            runNodeAction (NODE_RIGHT_ACTION);
            moveSelection (3);
        }
        else if (isKeyPressed(65568))
        {
            // Flag 0x2 makes the confirm key behave as the left soft key; type 1 nodes otherwise
            // ignore it.
            if ((flags & 0x2) != 0)
                runNodeAction (NODE_SOFT_LEFT_ACTION);
            else if (type != 1)
                activateSelected();
        }

        //软按键处理
        if (modalState == 0)
        {
            // Soft keys are ignored while modalState is non-zero.
            if (isKeyPressed(131072))
                runNodeAction (NODE_SOFT_LEFT_ACTION);
            else if (isKeyPressed(softKeys))
                runNodeAction (NODE_SOFT_RIGHT_ACTION);
        }

        //事件处理
        if (pendingEvents != 0)
        {
            //触发
            notifyEvent(pendingEvents);
            //清零
            pendingEvents = 0;
        }

        //遍历图层
        for (int i = 0; i < layerCount; ++i)
            layers[i].updateTimers();
        //累加帧数
        ++tickCount;
    }
    
    /**
     * index is a field offset within the node record, such as NODE_SOFT_LEFT_ACTION.
     */
    private static final void runNodeAction(int index)
    {
        runActions(currentNode, index);
    }
    
    private static final void runActions(int node, int index)
    {
        // The field holds an action id. Example: id 4 reads actionTable[20..22], and both procs
        // run with the same target.
        int id = nodeTable[node * 13 + index];
        if (id != -1)
        {
            int target = actionTable[id * 5 + ACTION_TARGET];
            dispatchAction(actionTable[id * 5 + ACTION_LEFT_ACTION], target);
            dispatchAction(actionTable[id * 5 + ACTION_RIGHT_ACTION], target);
        }
    }

    /**
     * 重置当前节点选项
     */
    public static final void resetSelection()
    {
        // Requires currentNode to be set; with -1 the array access throws.
        selectedIndex[currentNode] = 0;
    }

    /**
     * 向任何方向移动选项
     * @param type 方向
     */
    private static final void moveSelection(int type)
    {
        //禁用移动选项
        if ((activeNode[NODE_TYPE + 7] & 0x800) != 0)
            return;
        //最后一次指令
        lastCommandType = type;

        //检查映射表
        if ((type == 0 || type == 1) && activeNode[NODE_TYPE] != 1)
        {
            //查效果表
            int elen = nodeTable[currentNode * 13 + NODE_EFFECT_COUNT];
            //当前选项
            int index = selectedIndex[currentNode];

            // Types 0 and 1 step the selection back or forward with wrap-around. With 3 effects,
            // forward from 2 gives 0. Effects with either lock bit are skipped.
            // With every effect locked, or none, the selection stays where it is.
            int t = (type == 1) ? 1 : 0;
            // Types 2 and 3 leave the index alone. Every layer still receives applyItem for every
            // type, unless flag 0x800 returned early.
            for (int tries = 0; tries < elen; ++tries) {
                //递增或者递减
                index = t != 0 ? (index + 1) : (index - 1);

                //越界处理
                if (index < 0)
                    index = elen - 1;
                else if (index >= elen)
                    index = 0;

                //标志位
                int flags = nodeEffects[currentNode][index * 8 + EFFECT_STATE_FLAGS];
                //离开锁
                if ((flags & 0x2) != 0)
                    continue;
                //进入锁
                if ((flags & 0x1) != 0)
                    continue;

                //赋值
                selectedIndex[currentNode] = index;
                //退出
                break;
            }
        }

        //遍历图层函数回调
        for (int i = 0; i < layerCount; ++i)
            layers[i].applyItem(type);
    }

    /**
     * 激活选项
     */
    private static final void activateSelected()
    {
        //禁用激活选项
        if ((activeNode[NODE_TYPE + 7] & 0x400) != 0)
            return;

        //查效果表
        int[] ec = nodeEffects[currentNode];
        //当前查询表
        int index = selectedIndex[currentNode] * 8;
        //标识
        int f = ec[index + EFFECT_STATE_FLAGS];
        //检查锁定条件
        if ((f & 0x1) != 0 || (f & 0x2) != 0)
            return;

        //查找目标
        int next = ec[index + EFFECT_ENTER_INDEX];
        //执行动作
        dispatchAction(ec[index + EFFECT_ENTER_ACTION], next);
        // Uses the locals read before the first action, so it runs with the same effect's target
        // even if the first action moved to another node.
        dispatchAction(ec[index + EFFECT_ENTER_TRIGGER], next);
    }

    /**
     * 左移
     */
    private static final void navigateLeft()
    {
        //获取指定索引节点
        int left = activeNode[NODE_LEFT_INDEX];
        // Without flag 0x4 on the neighbour, it inherits the current node's link. enterNode is
        // called with false, so its parent stays unchanged.
        if (left != -1)
        {
            if ((nodeTable[left * 13 + NODE_TYPE + 7] & 0x4) == 0)
                linkIndex[left] = linkIndex[currentNode];

            enterNode(left, false);
        }
    }

    /**
     * 右移
     */
    private static final void navigateRight()
    {
        //获取指定索引节点
        int right = activeNode[NODE_RIGHT_INDEX];
        // Mirror of navigateLeft, using the right index.
        if (right != -1)
        {
            if ((nodeTable[right * 13 + NODE_TYPE + 7] & 0x4) == 0)
                linkIndex[right] = linkIndex[currentNode];

            enterNode(right, false);
        }
    }

    /**
     * 向上级节点移动
     */
    private static final void enterParent()
    {
        // Moves back to the node recorded when this one was entered with setParent.
        if (currentNode != -1 && parentIndex[currentNode] != -1)
            enterNode(parentIndex[currentNode], false);
    }

    /**
     * 向跳转节点移动
     */
    private static final void enterLinked()
    {
        // Moves to the node recorded through flag 0x4 or inherited by neighbour moves.
        if (currentNode != -1 && linkIndex[currentNode] != -1)
            enterNode(linkIndex[currentNode], false);
    }

    /**
     * 调用跳转表
     * @param proc 动作编号
     * @param target 目标节点
     */
    private static final void dispatchAction(int proc, int target)
    {
        //入口点为负
        if (proc < 0)
            return;

        // Proc 0 enters the target; proc 1 also records the current node as the target's parent.
        if (proc == 0) //进入节点
            enterNode (target, false);
        else if (proc == 1) //绑定节点
            enterNode (target, true);
        else if (proc == 3) //向左移动
            navigateLeft();
        else if (proc == 4) //向右移动
            navigateRight();
        else if (proc == 5) //进入上级
            enterParent();
        else if (proc == 6) //进入跳转
            enterLinked();
        else if (proc == 2) //激活选项
            activateSelected();
        else if (proc == 7) //左软键动作
            runNodeAction (NODE_SOFT_LEFT_ACTION);
        else if (proc == 8) //右软键动作
            runNodeAction (NODE_SOFT_RIGHT_ACTION);

        // Every non-negative proc, including unhandled codes, is passed to the layers along with
        // the node that is current after any move.
        for (int i = 0; i < layerCount; ++i)
            layers[i].handleCommand (proc, currentNode, target);
    }

    /**
     * 获取当前节点
     * @return 当前节点
     */
    public static final int getCurrentNode()
    {
        return currentNode;
    }

    /**
     * 获取当前节点查询表
     * @return 当前节点查询表
     */
    public static final int getSelectedIndex()
    {
        // -1 before loading or before the first node is entered.
        return (selectedIndex == null || currentNode == -1) ? -1 : selectedIndex[currentNode];
    }

    public static final int getParent(int index)
    {
        return (parentIndex == null) ? -1 : parentIndex[index];
    }

    /**
     * Returns a shared buffer: activeNode for the current node, otherwise scratchNode, which the
     * next call overwrites.
     */
    public static final int[] getNodeData(int index)
    {
        if (index == currentNode)
            return activeNode;

        System.arraycopy (nodeTable, index * 13, scratchNode, 0, 13);
        return scratchNode;
    }

    /**
     * Other nodes get a fresh copy, but the current node returns the live activeEffects array.
     */
    public static final int[] getNodeEffects(int index)
    {
        if (index == currentNode)
            return activeEffects;

        int[] effects = new int[nodeEffects[index].length];
        System.arraycopy (nodeEffects[index], 0, effects, 0, nodeEffects[index].length);
        return effects;
    }

    public static final int[] getActionData(int index)
    {
        System.arraycopy (actionTable, index * 5, scratchAction, 0, 5);
        return scratchAction;
    }

    /**
     * Falls back through the parent chain while the image is -1, then to the linked node's own
     * image. Example: node 6 has no image, its parent 2 has none, and 2's parent 0 has image 3, so
     * the result is 3.
     */
    public static final int getNodeImage(int index)
    {
        int imgId = nodeTable[index * 13 + NODE_IMAGE];
        int parent = index;
        while (imgId == -1 && (parent = parentIndex[parent]) != -1)
            imgId = nodeTable[parent * 13 + NODE_IMAGE];

        if (imgId == -1 && linkIndex[index] != -1)
            imgId = nodeTable[linkIndex[index] * 13 + NODE_IMAGE];

        return imgId;
    }

    /**
     * 遍历锁列表检测进入标志
     */
    private static final boolean canEnter(int lock, int node)
    {
        // All layers must agree; with no layers added, every lock passes.
        for (int i = 0; i < layerCount; ++i)
            if (!layers[i].canEnter (lock, node, parentIndex[node]))
                return false;
        return true;
    }

    /**
     * 遍历锁列表检测激活标志
     */
    private static final boolean canActivate(int lock, int node)
    {
        // Same rule as canEnter, using each layer's canActivate; enterNode uses this to skip
        // nodes.
        for (int i = 0; i < layerCount; ++i)
            if (!layers[i].canActivate (lock, node, parentIndex[node]))
                return false;
        return true;
    }

    /**
     * 遍历锁列表检测退出标志
     */
    private static final boolean canExit(int lock, int node)
    {
        // Same rule, using canExit; leaveNode uses the result for lock bit 0x2.
        for (int i = 0; i < layerCount; ++i)
            if (!layers[i].canExit (lock, node, parentIndex[node]))
                return false;
        return true;
    }

    public static final int getModalState()
    {
        return modalState;
    }

    public static final void setModalState(int state)
    {
        if (modalState != state)
            modalState = state;
    }

    public final void commandAction(Command command,
                                    Displayable displayable) {

    }

    /**
     * Bits set here are stripped from every key query, disabling those keys until cleared.
     */
    public static final void setKeyMask(int key, boolean enabled)
    {
        if (enabled)
            keyMask |= key;
        else
            keyMask &= ~key;
    }

    private static final boolean isKeyPressed(int key)
    {
        // A query whose bits are all masked asks GameCanvas about 0.
        return GameCanvas.isPressed(key & ~keyMask);
    }

    ////////////////////////////////////////////////////////////////

    public static final void queueEvent(int ev, boolean immediately)
    {
        // Deferred events are merged by OR and delivered once at the next update. Bit 1 calls
        // refreshSound, then bit 4 calls resetTimer.
        if (immediately)
            notifyEvent(ev);
        else
            pendingEvents |= ev;
    }

    private static final void notifyEvent(int ev)
    {
        // Bits 1 and 4 are tested separately, so one event can trigger both; other bits are
        // ignored.
        if ((ev & 1) != 0)
            for (int i = 0; i < layerCount; ++i)
                layers[i].refreshSound();

        if ((ev & 4) != 0)
            for (int i = 0; i < layerCount; ++i)
                layers[i].resetTimer();
    }
}
