/*
 * Edits the server contact list in family 19 transactions on a contact (owner) or a group (item),
 * as chosen by mode. start opens an edit with subtype 17 unless mode is 3, sends the first subtype
 * 8, 9 or 10 message and sets step. Each subtype 14 status reply then advances step in onPacket,
 * which sends the next message, until closeEdit (subtype 18) and step 3 mark completion. Error
 * statuses map to notice codes, show a Notice, close the edit and set step -1, which isExpired
 * reports, as it does after 10 seconds without a reply. buildData and buildItemData produce the
 * contact and group records.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class StateMachineTask extends Task {
    private Owner owner;
    private Item item;
    private Item nextItem;

    /**
     * Modes 1 and 5 send subtype 8 for the owner under a new id, mode 5 adding the 0x66 TLV. Mode
     * 2 sends subtype 10. Mode 3 sends one subtype 9 outside an edit. Mode 4 moves the owner from
     * item to nextItem.
     */
    private int mode;
    /**
     * Position in the reply sequence; 3 means done and -1 means failed.
     */
    private int step;
    /**
     * Item id allocated for a newly added entry, stored on the peer only once the server accepts
     * it.
     */
    private int index;
    /**
     * The owner's current item id, captured at construction.
     */
    private int targetId;
    private long lastActivity = System.currentTimeMillis();
    /**
     * Notice code from the last error status; 0 while no error has been seen.
     */
    private int errorCode;

    static {
        MultiME.classLoaded("ct");
    }

    public StateMachineTask(Roster world, Owner owner, int role) {
        this.mode = role;
        this.owner = owner;
        this.targetId = ((Peer)owner).getItemId();

        this.item = world.findGroup(owner);
    }

    /**
     * Group-only task: owner stays null, so messages carry the group record.
     */
    public StateMachineTask(Item item, int role) {
        this.mode = role;
        this.owner = null;
        this.item = item;
    }

    /**
     * Move task: item is the owner's current group and dest the group it moves to.
     */
    public StateMachineTask(Owner owner, Item item, Item dest) {
        this.mode = 4;

        this.owner = owner;
        this.targetId = ((Peer)owner).getItemId();
        this.item = item;
        this.nextItem = dest;
    }

    /**
     * Without an owner, the group record is sent and step 11 follows. Otherwise a fresh item id is
     * allocated and the owner is sent under its group, with the 0x66 TLV in mode 5.
     */
    private void sendBlock() {
        byte[] data;
        if (owner == null) {
            data = buildItemData(item);
            step = 11;
            sendMessage(8, data);
        } else {
            item = manager.getRoster()
                    .findGroup(owner);
            index = manager.getRoster().nextItemId();

            data = buildData(owner, index, owner.getGroupId(), (mode == 5));
            step = 18;
            sendMessage(8, data);
        }
    }

    private void sendMessage(int subtype, byte[] data) {
        send(new IncomingPacket(19,
                subtype, PacketWriter.nextRequestId(), data));
    }

    public final void start() {
        // Mode 3 runs outside an edit transaction, so it neither opens nor closes one.
        if (3 != mode) {
            openEdit();
        }

        switch (mode) {
            case 1:
            case 5:
                sendBlock();
                break;
            case 4:
                byte[] data;

                // A move runs subtype 9 for the owner in its current item, then on each reply
                // subtype 10 for that entry, then subtype 8 with a new id under nextItem. It
                // finishes with the nextItem group record and closeEdit.
                data=buildData(owner, targetId, item.id, false);
                step = 4;

                sendMessage(9, data);
                break;
            case 2:
                if (owner != null) {
                    data = buildData(owner, targetId, owner.getGroupId(), false);
                    step = 7;
                } else {
                    data = buildItemData(item);
                    step = 9;
                }

                sendMessage(10, data);
                break;
            case 3:
                data = owner != null
                        ? buildData(owner, targetId, owner.getGroupId(), false)
                        : buildItemData(item);

                sendMessage(9, data);
                step = 1;
                break;
        }
    }

    private void openEdit() {
        sendMessage(17, new byte[0]);
    }

    private void closeEdit() {
        sendMessage(18, new byte[0]);
    }

    /**
     * Sends a record with an empty name and ids 0 holding one TLV 0xc8 that lists every group id.
     * Three groups give a TLV length of 10 and 6 bytes of ids.
     */
    private void sendList() {
        ItemList list = (ItemList)this.manager.getRoster();

        Vector groups = list.groups;
        int count = groups.size();

        PacketWriter writer = new PacketWriter();

        writer.writeString("");
        writer.writeShort(0);

        writer.writeShort(0);
        writer.writeShort(1);
        writer.writeShort((count << 1) + 4);

        writer.writeShort(0xc8);
        writer.writeShort(count << 1);

        for (int i = 0; i < count; i++) {
            Item group = (Item)groups.elementAt(i);
            writer.writeShort(group.id);
        }

        byte[] data = writer.toByteArray();
        sendMessage(9, data);
    }

    private void sendItem(Item info) {
        byte[] data = buildItemData(info);
        sendMessage(9, data);
    }

    public final boolean onPacket(Packet p) {
        boolean flag;
        if (p instanceof IncomingPacket) {
            IncomingPacket packet = (IncomingPacket)p;

            if (19 != packet.getFamily()) {
                flag = false;
            } else if (10 == packet.getSubtype()) {
                byte[]
                        data = packet.getData();

                // A missing name length, or one running past the data, rejects the packet.
                int len = (data != null && data.length >= 2)
                        ? PacketWriter.getShort(data, 0) : -1;
                if (len < 0 || len > data.length - 2) {
                    flag = false;
                } else {
                    String who = ByteUtil.readString(data, 2, len);

                    // A subtype 10 packet is claimed only when it names this task's owner;
                    // group-only tasks never claim it.
                    flag = (owner != null) && who.equals(owner.getName());
                }
            } else if (14 != packet.getSubtype()) {
                flag = false;
            } else {
                int status = PacketWriter.getShort(packet.getData(), 0);

                // errorCode is cleared only for status 10 in mode 2. Once set, every later reply
                // takes the error path and isExpired reports true.
                switch (status) {
                    case 2:
                        errorCode = 154;
                        break;
                    case 3:
                        errorCode = 155;
                        break;
                    case 10:
                        errorCode = 156;
                        break;
                    case 12:
                        errorCode = 157;
                        break;
                    case 13:
                        errorCode = 158;
                        break;
                }

                // In mode 2, status 10 is not an error and finishes the task.
                if (10 == status
                        && 2 == mode) {
                    errorCode = 0;
                    step = 3;
                } else if (errorCode != 0) {
                    manager.getRoster()
                            .showNotice(new Notice(errorCode));
                    step = -1;
                } else {
                    switch (step) {
                        case 1:
                            step = 3;
                            break;
                        case 4:
                            byte[] data = buildData(owner, targetId, item.id, false);
                            sendMessage(10, data);
                            step = 5;
                            break;
                        case 5:
                            // A fresh id for the owner's entry under nextItem.
                            index = manager.getRoster().nextItemId();

                            data = buildData(owner, index, nextItem.id, (mode == 6));
                            sendMessage(8, data);
                            step = 6;
                            break;
                        case 6:
                            ((Peer)owner).setItemId(index);

                            sendItem(nextItem);
                            step = 13;
                            break;
                        case 9:
                            sendList();
                            step = 13;
                            break;
                        case 11:
                            ItemList list = (ItemList)manager.getRoster();

                            // With groups present, the group list is refreshed before closing;
                            // with none, the edit is closed at once.
                            if (0 < list.groups.size()) {
                                sendList();
                                step = 13;
                            } else {
                                closeEdit();
                                step = 3;
                            }

                            break;
                        case 7:
                            sendItem(item);
                            step = 13;
                            break;
                        case 18:
                            // Status 0 stores the new id, sends the group record and sets the
                            // owner's state to 2. The edit is closed in either case.
                            if (status == 0) {
                                ((Peer)owner).setItemId(index);
                                sendItem(item);
                                owner.setState((byte)2, (mode == 5));

                                step = 3;
                            }
                            closeEdit();

                            if (status != 0) {
                                // A nonzero status in mode 1 retries once as mode 5, sending the
                                // owner again with the 0x66 TLV in a new edit. A failure in mode 5
                                // is not retried, and step stays 18 until the 10-second limit
                                // expires the task.
                                if (mode == 1) {
                                    mode = 5;
                                    openEdit();
                                    sendBlock();
                                }
                            }
                            break;
                        case 13:
                            closeEdit();
                            step = 3;
                            break;
                    }

                    lastActivity = System.currentTimeMillis();
                }

                flag = true;
            }
        } else {
            flag = false;
        }

        if (flag) {
            // After an error, the open edit is closed here, except in mode 3, which never opened
            // one.
            if (errorCode != 0) {
                if (3 != mode) {
                    closeEdit();
                }

                lastActivity = System.currentTimeMillis();
            }
        }
        return flag;
    }

    public final boolean isComplete() {
        return (step == 3);
    }

    public final boolean isExpired() {
        if (step == -1) {
            return true;
        }
        if (lastActivity + 10000L < System.currentTimeMillis()
                || errorCode != 0) {
            // Marks the task failed so that later calls return true at once.
            step = -1;
        }

        return (step == -1);
    }

    private byte[] buildData(Owner owner, int itemId, int parentId, boolean authRequired) {
        PacketWriter writer = new PacketWriter();

        writer.writeString(owner.getName());

        writer.writeShort(parentId);
        writer.writeShort(itemId);
        writer.writeShort(0);

        PacketWriter detail = new PacketWriter();

        // Mode 2 sends no nickname, so its detail block may be empty.
        if (2 != mode) {
            detail.writeShort(0x131);
            detail.writeString(owner.getNick());
        }

        if (authRequired) {
            detail.writeTlv(0x0066, null);
        }

        // The detail length precedes the detail bytes; with neither the nick nor the 0x66 TLV it
        // is 0.
        writer.writeShort(detail.size());
        writer.writeBytes(detail.toByteArray());

        return writer.toByteArray();
    }

    private static byte[] buildItemData(Item item) {
        PacketWriter writer = new PacketWriter();
        writer.writeString(item.name);
        writer.writeShort(item.id);
        writer.writeShort(0);

        writer.writeShort(1);

        Vector contacts = item.members;
        int count = contacts.size();

        // An empty group writes a zero length instead of the 0xc8 member list. Three members give
        // 10, 0xc8, 6 and three item ids.
        if (count != 0) {
            writer.writeShort((count << 1) + 4);
            writer.writeShort(0xc8);
            writer.writeShort(count << 1);

            for (int i = 0; i < count; i++) {
                Peer contact = (Peer)contacts.elementAt(i);
                writer.writeShort(contact.getItemId());
            }
        } else {
            writer.writeShort(0);
        }

        return writer.toByteArray();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ct");
    }

    public static void staticSuperCleaningRoutine() {}
}
