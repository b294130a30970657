/*
 * Loads one event block and its dialog block from bundled resources into static fields shared by
 * the whole game. The constructor clears the previous block and then runs four steps in order:
 * read the raw event bytes, parse them into npcEvents, read the raw dialog bytes, and parse them
 * into dialogs. Each parse step needs the bytes its load step just set, and it drops them
 * afterwards. On later calls, triggerEvents walks npcEvents from the static eventIndex and runs
 * one event whose progress range holds the player's progress.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class EventData {

    /**
     * Raw bytes of the current event block, including its leading count byte; loadEvents sets it
     * and parseNpcEvents nulls it after reading.
     */
    public static byte[] eventData = null;
    public static byte[] dialogData = null;
    /**
     * Events of the current block in file order; triggerEvents checks them starting at eventIndex.
     */
    public static NpcEvent[] npcEvents = null;
    public static Dialog[] dialogs;
    /**
     * Index of the next event triggerEvents checks; the constructor resets it to 0 for each new
     * block.
     */
    public static short eventIndex;
    public static boolean finished;

    /**
     * Every field is static, so building an EventData replaces the block any earlier instance
     * loaded; the resets come first so no stale events or dialogs survive a failed load.
     */
    public EventData(int eventId) {
        eventData = null;
        dialogData = null;
        npcEvents = null;
        dialogs = null;
        eventIndex = 0;
        finished = false;
        loadEvents(eventId);
        parseNpcEvents();
        loadDialog(eventId);
        parseDialogs();
    }

    /**
     * event.bin starts with a short entry count and a table of cumulative event counts, one short
     * per block, followed by the event blocks; each block is one count byte plus 11 bytes per
     * event.
     */
    private void loadEvents(int eventId) {
        InputStream stream = BattleUnit.getResource(this.getClass(), "/event.bin");
        DataInputStream input = new DataInputStream(stream);
        try {
            int dataCount = input.readShort();
            int startNum;
            int endNum;
            if (eventId > 0) {
                input.skipBytes((eventId - 1) * 2);
                startNum = input.readShort();
                endNum = input.readShort();
            } else {
                startNum = 0;
                endNum = input.readShort();
            }

            System.out.println("beforeEventNum:" + startNum);
            System.out.println("afterEventNum:" + endNum);
            // Skips the rest of the table; eventId + 1 entries have been consumed, whether eventId
            // is 0 or not.
            input.skipBytes((dataCount - eventId - 1) * 2);
            // Each earlier block adds 11 bytes per event plus its own count byte, hence the extra
            // eventId. Example: eventId 2 with table entries 5 and 8 skips 5 * 11 + 2 = 57 bytes
            // and reads 3 * 11 + 1 = 34 bytes.
            input.skipBytes(startNum * 11 + eventId);
            eventData = new byte[(endNum - startNum) * 11 + 1];
            input.readFully(eventData, 0, eventData.length);
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Each event record is a type byte, minProgress and maxProgress shorts, and three payload
     * shorts, 11 bytes in all.
     */
    private static void parseNpcEvents() {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(eventData));
        try {
            // This is the count byte that loadEvents included at the start of the block.
            int size = input.readByte();
            npcEvents = new NpcEvent[size];
            System.out.println("此NPC事件的总数：" + size);
            for (int i = 0; i < npcEvents.length; i++) {
                npcEvents[i] = new NpcEvent();
                npcEvents[i].type = input.readByte();
                npcEvents[i].minProgress = input.readShort();
                npcEvents[i].maxProgress = input.readShort();
                // Every listed type reads three payload shorts, discarding any it does not store,
                // so the next record starts 11 bytes later.
                switch (npcEvents[i].type) {
                    case 0:
                    case 16:
                        npcEvents[i].dialogId = input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 1:
                        // File direction codes are remapped 1 to 3, 2 to 1, and 3 to 2, and any
                        // other value is kept. The same mapping is applied to faceDirection and to
                        // the directions of types 8 and 12.
                        npcEvents[i].direction = (byte) input.readShort();
                        if (npcEvents[i].direction == 1) {
                            npcEvents[i].direction = 3;
                        } else if (npcEvents[i].direction == 2) {
                            npcEvents[i].direction = 1;
                        } else if (npcEvents[i].direction == 3) {
                            npcEvents[i].direction = 2;
                        }

                        npcEvents[i].moveStep = (byte) input.readShort();
                        input.readShort();
                        System.out.println("Girl.m_byte_moveStep:" + npcEvents[i].moveStep);
                        break;

                    case 2:
                        npcEvents[i].targetIndex = input.readShort();
                        npcEvents[i].targetValue = input.readShort();
                        input.readShort();
                        break;

                    case 3:
                        npcEvents[i].targetIndex = input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 4:
                        input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 5:
                        npcEvents[i].faceDirection = (byte) input.readShort();
                        if (npcEvents[i].faceDirection == 1) {
                            npcEvents[i].faceDirection = 3;
                        } else if (npcEvents[i].faceDirection == 2) {
                            npcEvents[i].faceDirection = 1;
                        } else if (npcEvents[i].faceDirection == 3) {
                            npcEvents[i].faceDirection = 2;
                        }

                        npcEvents[i].faceStep = (byte) input.readShort();
                        npcEvents[i].faceTarget = input.readShort();
                        break;

                    case 6:
                        npcEvents[i].musicId = input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 7:
                        input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 8:
                        npcEvents[i].mapId = input.readShort();
                        npcEvents[i].direction = (byte) input.readShort();
                        if (npcEvents[i].direction == 1) {
                            npcEvents[i].direction = 3;
                        } else if (npcEvents[i].direction == 2) {
                            npcEvents[i].direction = 1;
                        } else if (npcEvents[i].direction == 3) {
                            npcEvents[i].direction = 2;
                        }

                        npcEvents[i].spawnTile = input.readShort();
                        break;

                    case 9:
                        input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 10:
                        npcEvents[i].dialogId = input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 11:
                        input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 12:
                        npcEvents[i].direction = (byte) input.readShort();
                        if (npcEvents[i].direction == 1) {
                            npcEvents[i].direction = 3;
                        } else if (npcEvents[i].direction == 2) {
                            npcEvents[i].direction = 1;
                        } else if (npcEvents[i].direction == 3) {
                            npcEvents[i].direction = 2;
                        }

                        npcEvents[i].moveStep = (byte) input.readShort();
                        npcEvents[i].targetIndex = input.readShort();
                        break;

                    case 13:
                    case 14:
                    case 15:
                        input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 17:
                        npcEvents[i].itemId = input.readShort();
                        npcEvents[i].itemCount = input.readShort();
                        input.readShort();
                        break;

                    case 18:
                        npcEvents[i].progressValue = input.readShort();
                        input.readShort();
                        input.readShort();
                        break;

                    case 19:
                        input.readShort();
                        input.readShort();
                        input.readShort();
                }
            }

            input.close();
        } catch (Exception e) {
        }

        // Runs after the catch as well, so the raw block is dropped whether parsing succeeded or
        // not.
        eventData = null;
    }

    /**
     * Event ids below 62 read dialog.bin, ids from 62 to 171 read dialog2.bin, and higher ids read
     * dialog3.bin; eventId indexes the chosen file's table as given.
     */
    private void loadDialog(int eventId) {
        System.out.println("id:" + eventId);
        DataInputStream input;
        if (eventId < 62) {
            InputStream stream = BattleUnit.getResource(this.getClass(), "/dialog.bin");
            input = new DataInputStream(stream);
        } else if (eventId < 172) {
            InputStream stream = BattleUnit.getResource(this.getClass(), "/dialog2.bin");
            input = new DataInputStream(stream);
        } else {
            InputStream stream = BattleUnit.getResource(this.getClass(), "/dialog3.bin");
            input = new DataInputStream(stream);
        }

        try {
            // Here the leading short is the table size in bytes, since the skip below subtracts
            // (eventId + 1) * 4 from it. Table entries are cumulative end offsets in bytes: with
            // eventId 3 and entries 120 and 200, 80 bytes are read starting 120 bytes past the
            // table.
            int dataCount = input.readShort();
            int startNum;
            int length;
            if (eventId > 0) {
                input.skipBytes((eventId - 1) * 4);
                startNum = input.readInt();
                length = input.readInt() - startNum;
            } else {
                startNum = 0;
                length = input.readInt();
            }

            dialogData = new byte[length];

            // Skips the table entries not yet read, after eventId + 1 ints have been consumed.
            input.skipBytes(dataCount - (eventId + 1) * 4);
            input.skipBytes(startNum);
            input.readFully(dialogData, 0, length);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dialog block layout: a count byte, then for each dialog a kind byte and a segment count
     * byte, then for each segment a line count byte followed by that many strings.
     */
    private void parseDialogs() {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(dialogData));

        try {
            int dialogCount = input.readByte();
            dialogs = new Dialog[dialogCount];
            for (int i = 0; i < dialogs.length; i++) {
                dialogs[i] = new Dialog();
                dialogs[i].kind = input.readByte();
                int segmentCount = input.readByte();
                dialogs[i].texts = new String[segmentCount][];

                for (int j = 0; j < segmentCount; j++) {
                    int lineCount = input.readByte();
                    dialogs[i].texts[j] = new String[lineCount];

                    for (int k = 0; k < lineCount; k++) {
                        // readUTF reads a two-byte length followed by modified UTF-8 bytes, so
                        // each line carries its own size.
                        dialogs[i].texts[j][k] = input.readUTF();
                    }
                }
            }

            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogData = null;
    }

    /**
     * Scans from eventIndex for the first event whose progress range holds the player's progress,
     * both ends inclusive, and runs only that one. eventIndex is not advanced after a run, so the
     * next call checks the same event first. Events skipped here are never checked again. With no
     * event left to run, the block is finished.
     */
    public static void triggerEvents() {
        if (npcEvents != null) {
            while (eventIndex < npcEvents.length) {
                // Example: with minProgress 3 and maxProgress 5, a progress of 3, 4 or 5 runs the
                // event, while 6 moves eventIndex past it.
                if (StoryScene.player.progress >= npcEvents[eventIndex].minProgress
                        && StoryScene.player.progress <= npcEvents[eventIndex].maxProgress) {
                    npcEvents[eventIndex].execute();
                    return;
                }

                eventIndex++;
            }
            // Also when a fade text event already stepped past the last one.
            finished = true;

        }
    }

    /**
     * One parsed dialog; texts is indexed by segment and then by line within the segment.
     */
    static final class Dialog {
        public byte kind;
        public String[][] texts;
    }
}
