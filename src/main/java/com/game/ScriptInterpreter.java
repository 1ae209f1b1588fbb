/*
 * Runs a compact bytecode script for game events. loadScript fills a byte array from a numbered
 * resource, jumpTo moves the cursor to one entry of the offset table at its start, and each call
 * to execute decodes and acts on a single command. Commands carry little-endian integers, single
 * bytes and length-prefixed UTF-8 strings, all read through one shared cursor into operand fields.
 * A skip flag is set by condition commands and cleared or flipped by two block-marker commands, so
 * whole runs of commands can be decoded without effect. Most actions are handed to GameCanvas,
 * GameState and the renderer, while the interpreter holds its cursor, the flag, the last operands
 * and thirty byte registers.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one script and one cursor at a time, so two scripts cannot be run side by side on one
 * instance; loading a script replaces the bytes in place.
 */
public final class ScriptInterpreter {
    /**
     * Script bytes, starting with a table of two-byte offsets read by jumpTo and followed by
     * command streams. It is null until loadScript runs, so a load must come before any call to
     * execute or jumpTo.
     */
    private byte[] code;
    /**
     * Index of the next byte to decode. Each read helper advances it by exactly the bytes it
     * consumes, and reading past the end of code throws ArrayIndexOutOfBoundsException, so a
     * command stream must end before the data does.
     */
    private int position;
    /**
     * Opcode of the command being run, widened from a signed byte. Stored values 128 to 255 arrive
     * as negative numbers and fall to the default case.
     */
    private int opcode;
    /**
     * Thirty one-byte registers. Opcode 73 writes them with a 1-based index, and opcode 72 reads
     * the entry for the current map id minus one as the script entry to jump to. Values stay until
     * overwritten, including across script loads.
     */
    private byte[] registers = new byte[30];
    // While set, commands read their operands but are not executed.
    private boolean skipFlag;
    /**
     * Byte operand slots for the command being decoded. Each case overwrites only the slots it
     * uses, so the rest keep values from earlier commands and must not be taken as belonging to
     * the current one.
     */
    private byte byteOperand1;
    private byte byteOperand2;
    private byte byteOperand3;
    private byte byteOperand4;
    private byte byteOperand5;
    private byte byteOperand6;
    private byte byteOperand7;
    /**
     * Four-byte operands read little-endian by readInt. Opcodes 7 and 8 also store single
     * sign-extended bytes here.
     */
    private int intOperand1;
    private int intOperand2;
    private int intOperand3;
    private int intOperand4;
    private int intOperand5;
    /**
     * String operands from readString. Opcode 1 sets both to null before requesting a garbage
     * collection.
     */
    private String stringOperand1;
    private String stringOperand2;

    /**
     * Replaces the current code with a resource loaded by number, and leaves position unchanged.
     * The file is read to its end, so the script holds at most 65536 bytes. Callers must call
     * jumpTo or reset position before executing the new code.
     */
    public final void loadScript(int code) {
        byte[] buffer = new byte[65536];
        int length = 0;

        try {
            // The name is GameState.msPath followed by the decimal number and .bin; for example,
            // number 12 gives msPath + "12.bin".
            InputStream in = this.getClass().getResourceAsStream(GameState.msPath + code + ".bin");
            int count;
            // Each read asks only for the space left in the buffer. Once the buffer is full it
            // asks for zero bytes, gets 0 back and the loop ends; at end of stream read returns
            // -1, which also ends it.
            while ((count = in.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
        } catch (IOException e) {
            // On a read error the bytes gathered so far are kept and become the script.
            e.printStackTrace();
        }

        // Copying through the stream trims the array to exactly length bytes, so code.length
        // equals the script size rather than 65536.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(buffer, 0, length);
        this.code = stream.toByteArray();
    }

    public final void execute(GameCanvas canvas) {
        // One byte selects the command, and the cursor then sits on its first operand.
        this.opcode = this.readByte();
        // Each case reads its operands in a fixed order of widths before it checks skipFlag: one
        // byte for readByte, four for readInt, and two plus the length for readString. Reading
        // first keeps the cursor on command boundaries while a block is skipped; moving a read
        // inside the if would shift every later command. Static GameCanvas calls do not use the
        // canvas argument; only the instance calls do.
        switch(this.opcode) {
            case 0:
                // Opcode 0 consumes one operand byte and does nothing else with it.
                this.byteOperand1 = this.readByte();
                break;
            case 1:
                if (!this.skipFlag) {
                    // Drops this object's references to the last two strings before requesting a
                    // collection and setting GameCanvas.subState to 1.
                    this.stringOperand1 = null;
                    this.stringOperand2 = null;
                    System.gc();
                    GameCanvas.subState = 1;
                }
                break;
            case 2:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.addHero(this.byteOperand1, this.intOperand1, this.intOperand2);
                }
                break;
            case 3:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                this.stringOperand1 = this.readString();
                this.stringOperand2 = this.readString();
                if (!this.skipFlag) {
                    GameCanvas.showPortraitBubble(this.byteOperand1, this.intOperand1, this.byteOperand2, this.byteOperand3, this.stringOperand1, this.stringOperand2);
                }
                break;
            case 4:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.giveEquipment(this.byteOperand1);
                }
                break;
            case 5:
                this.stringOperand1 = this.readString();
                if (!this.skipFlag) {
                    GameCanvas.showDialog(this.stringOperand1, true);
                }
                break;
            case 6:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    canvas.startShake(this.intOperand1);
                }
                break;
            case 7:
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                // The third operand is a single byte stored in an int field, so values 128 to 255
                // in the data arrive negative.
                this.intOperand3 = this.readByte();
                if (!this.skipFlag) {
                    canvas.focusCamera(this.intOperand1, this.intOperand2, this.intOperand3);
                }
                break;
            case 8:
                // A single byte widened into an int field, so it is sign-extended like the one in
                // opcode 7.
                this.intOperand1 = this.readByte();
                if (!this.skipFlag) {
                    canvas.focusHero(this.intOperand1, true);
                }
                break;
            case 9:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand3 = this.readByte();
                this.byteOperand4 = this.readByte();
                if (!this.skipFlag) {
                    canvas.stepTo(this.byteOperand1, this.byteOperand2, this.intOperand1, this.byteOperand3, this.byteOperand4);
                }
                break;
            case 10:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setActorPos(this.byteOperand1, this.intOperand1, this.intOperand2, this.byteOperand2);
                }
                break;
            case 11:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.learnSkill(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 12:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    canvas.setNpcAction(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 13:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.loadMap(this.byteOperand1);
                }
                break;
            // Opcodes 14, 51, 52, 54, 56, 60, 88 and 97 consume only the opcode byte and do
            // nothing.
            case 14:
                break;
            case 15:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.takeMaterial(this.byteOperand1);
                }
                break;
            case 16:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                if (!this.skipFlag) {
                    canvas.walkToActor(this.byteOperand1, this.intOperand1, this.intOperand2, this.byteOperand2, this.byteOperand3);
                }
                break;
            case 17:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand3 = this.readByte();
                this.intOperand2 = this.readInt();
                this.byteOperand4 = this.readByte();
                this.byteOperand5 = this.readByte();
                if (!this.skipFlag) {
                    canvas.walkWith(this.byteOperand1, this.byteOperand2, this.intOperand1, this.byteOperand3, this.intOperand2, this.byteOperand4, this.byteOperand5);
                }
                break;
            case 18:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand3 = this.readByte();
                this.intOperand2 = this.readInt();
                this.byteOperand4 = this.readByte();
                this.intOperand3 = this.readInt();
                this.byteOperand5 = this.readByte();
                this.byteOperand6 = this.readByte();
                if (!this.skipFlag) {
                    canvas.walkSteps(this.byteOperand1, this.byteOperand2, this.intOperand1, this.byteOperand3, this.intOperand2, this.byteOperand4, this.intOperand3, this.byteOperand5, this.byteOperand6);
                }
                break;
            case 19:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    // Both calls take the same id, mergeHero first and addToParty second.
                    GameCanvas.mergeHero(this.byteOperand1);
                    GameCanvas.addToParty(this.byteOperand1);
                }
                break;
            case 20:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.removeFromParty(this.byteOperand1);
                }
                break;
            case 21:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                this.intOperand2 = this.readInt();
                this.intOperand3 = this.readInt();
                this.intOperand4 = this.readInt();
                this.intOperand5 = this.readInt();
                if (!this.skipFlag) {
                    canvas.addEntityAt(this.byteOperand1, this.intOperand1, this.byteOperand2, this.byteOperand3, this.intOperand2, this.intOperand3, this.intOperand4, this.intOperand5);
                }
                break;
            case 22:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                this.byteOperand4 = this.readByte();
                this.intOperand2 = this.readInt();
                this.intOperand3 = this.readInt();
                this.byteOperand5 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.addNpcEntity(this.byteOperand1, this.intOperand1, this.byteOperand2, this.byteOperand3, this.byteOperand4, this.intOperand2, this.intOperand3, this.byteOperand5);
                }
                break;
            case 23:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    canvas.turnNpc(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 24:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.removeNpc(this.byteOperand1);
                }
                break;
            case 25:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand3 = this.readByte();
                this.byteOperand4 = this.readByte();
                this.byteOperand5 = this.readByte();
                if (!this.skipFlag) {
                    canvas.startNpc(this.byteOperand1, this.byteOperand2, this.intOperand1, this.byteOperand3, this.byteOperand4, this.byteOperand5);
                }
                break;
            case 26:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand3 = this.readByte();
                this.intOperand2 = this.readInt();
                this.byteOperand4 = this.readByte();
                this.byteOperand5 = this.readByte();
                this.byteOperand6 = this.readByte();
                if (!this.skipFlag) {
                    canvas.startNpcTwoLegs(this.byteOperand1, this.byteOperand2, this.intOperand1, this.byteOperand3, this.intOperand2, this.byteOperand4, this.byteOperand5, this.byteOperand6);
                }
                break;
            case 27:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand3 = this.readByte();
                this.intOperand2 = this.readInt();
                this.byteOperand4 = this.readByte();
                this.intOperand3 = this.readInt();
                this.byteOperand5 = this.readByte();
                this.byteOperand6 = this.readByte();
                this.byteOperand7 = this.readByte();
                if (!this.skipFlag) {
                    canvas.startNpcThreeLegs(this.byteOperand1, this.byteOperand2, this.intOperand1, this.byteOperand3, this.intOperand2, this.byteOperand4, this.intOperand3, this.byteOperand5, this.byteOperand6, this.byteOperand7);
                }
                break;
            case 28:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    canvas.showHeroEmote(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 29:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    GameState.renderer.removeEntity(this.byteOperand1, this.intOperand1);
                }
                break;
            case 30:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.openShop(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 31:
                if (!this.skipFlag) {
                    canvas.showAdPopup();
                }
                break;
            case 32:
                if (!this.skipFlag) {
                    canvas.startBlink();
                }
                break;
            case 33:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameState.renderer.setEntityLabel(this.byteOperand1, this.intOperand1, this.byteOperand2);
                }
                break;
            case 34:
                this.stringOperand1 = this.readString();
                this.stringOperand2 = this.readString();
                if (!this.skipFlag) {
                    canvas.showChoiceMenu(this.stringOperand1, this.stringOperand2);
                }
                break;
            case 35:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.killNpc(this.intOperand1);
                    // Prints the operand to the console after killNpc has run.
                    System.out.println("打开宝箱=" + this.intOperand1);
                }
                break;
            case 36:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                this.intOperand1 = this.readInt();
                this.byteOperand4 = this.readByte();
                this.byteOperand5 = this.readByte();
                this.byteOperand6 = this.readByte();
                if (!this.skipFlag) {
                    canvas.addWalker(this.byteOperand1, this.byteOperand2, this.byteOperand3, this.intOperand1, this.byteOperand4, this.byteOperand5, this.byteOperand6);
                }
                break;
            case 37:
                if (!this.skipFlag) {
                    canvas.blackoutOff();
                }
                break;
            case 38:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                if (!this.skipFlag) {
                    // Opcode 38 is a condition. checkRequirement sets skipFlag, so the commands
                    // that follow run only when the item test passes, until opcode 39 or 62 is
                    // reached.
                    this.checkRequirement(this.byteOperand1, this.byteOperand2, this.byteOperand3);
                }
                break;
            case 39:
                // Opcode 39 ends a conditional block by clearing skipFlag whether or not it was
                // set. It is handled even while skipping, has no operands and returns at once.
                this.skipFlag = false;
                return;
            case 40:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    // Works like opcode 38, with checkActorLevel deciding the flag.
                    this.checkActorLevel(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 41:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    canvas.enterBattleIntro(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 42:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setLeader(this.byteOperand1);
                }
                break;
            case 43:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setMapFlag(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 44:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.addLevelProgress(this.intOperand1);
                }
                break;
            case 45:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.giveGold(this.intOperand1);
                }
                break;
            case 46:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.removeMonster(this.byteOperand1);
                }
                break;
            case 47:
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.intOperand3 = this.readInt();
                this.intOperand4 = this.readInt();
                this.intOperand5 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.updateEntityRects(this.intOperand1, this.intOperand2, this.intOperand3, this.intOperand4, this.intOperand5);
                }
                break;
            case 48:
                if (!this.skipFlag) {
                    GameCanvas.cancelFly();
                }
                break;
            case 49:
                if (!this.skipFlag) {
                    GameCanvas.startSlide();
                }
                break;
            case 50:
                if (!this.skipFlag) {
                    GameCanvas.startFade();
                }
                break;
            case 51:
                break;
            case 52:
                break;
            case 53:
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    // The slot operand is 1-based: a value of 1 writes index 0 of slotX, slotY and
                    // slotFlag.
                    int index = this.byteOperand2 - 1;
                    GameCanvas.slotX[index] = this.intOperand1;
                    GameCanvas.slotY[index] = this.intOperand2;
                    GameCanvas.slotFlag[index] = this.byteOperand1;
                }
                break;
            case 54:
                break;
            case 55:
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setSlot(this.intOperand1, this.intOperand2, this.byteOperand1, this.byteOperand2);
                }
                break;
            case 56:
                break;
            case 57:
                if (!this.skipFlag) {
                    GameCanvas.tryFly();
                }
                break;
            case 58:
                if (!this.skipFlag) {
                    GameCanvas.releaseAd();
                }
                break;
            case 59:
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.byteOperand1 = this.readByte();
                // Opcode 59 reads two ints and a byte but acts on none of them, even when not
                // skipping.
                break;
            case 60:
                break;
            case 61:
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                if (!this.skipFlag) {
                    GameState.renderer.centerOn(this.intOperand1, this.intOperand2);
                    System.out.println("调用设置镜头1");
                }
                break;
            case 62:
                // Opcode 62 flips skipFlag and acts as an else marker: after a condition that
                // passed it starts skipping, and inside a skipped block it resumes execution.
                // Blocks do not nest, because conditions passed over while skipping are never
                // evaluated; the first 62 or 39 reached ends skipping however many conditions were
                // passed.
                if (this.skipFlag) {
                    this.skipFlag = false;
                    return;
                }

                this.skipFlag = true;
                return;
            case 63:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setFlyMode(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 64:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.takeGold(this.intOperand1);
                }
                break;
            case 65:
                if (!this.skipFlag) {
                    canvas.blackoutOn();
                }
                break;
            case 66:
                this.stringOperand1 = this.readString();
                if (!this.skipFlag) {
                    GameCanvas.startTypewriter(this.stringOperand1);
                }
                break;
            case 67:
                this.byteOperand1 = this.readByte();
                this.stringOperand1 = this.readString();
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    canvas.showPicture(this.byteOperand1, this.stringOperand1, this.intOperand1);
                }
                break;
            case 68:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setHeroState(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 69:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setActorState(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 70:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    canvas.placeNpc(this.byteOperand1, this.intOperand1, this.intOperand2, this.byteOperand2);
                }
                break;
            case 71:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    // The layer number is 1-based. Operand 0 hides the layer and any other value
                    // shows it.
                    if (this.byteOperand2 == 0) {
                        GameState.layers[this.byteOperand1 - 1].visible = false;
                    } else {
                        GameState.layers[this.byteOperand1 - 1].visible = true;
                    }
                }
                break;
            case 72:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    // Opcode 72 replaces the script, then jumps to the entry named by the register
                    // for the current map; for example, mapId 3 uses registers[2]. jumpTo resets
                    // position to 0 first, so the position left from the old script does not
                    // matter, and the next execute decodes from the new entry.
                    this.loadScript(this.intOperand1);
                    this.jumpTo(this.registers[GameState.renderer.mapId - 1]);
                }
                break;
            case 73:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    // The register index is 1-based, so operand 1 writes registers[0]. The value
                    // is stored as a raw signed byte.
                    this.registers[this.byteOperand1 - 1] = this.byteOperand2;
                }
                break;
            case 74:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    canvas.addBoss(this.byteOperand1);
                }
                break;
            case 75:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    // Opcode 75 stores the value that opcodes 76 to 79 test.
                    GameCanvas.switchValue = this.byteOperand1;
                }
                break;
            case 76:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    // Opcodes 76 to 79 compare switchValue with the operand for equal, greater,
                    // less and not equal. A true test clears skipFlag and a false one sets it. For
                    // example, with switchValue 3, opcode 77 with operand 2 runs the block, while
                    // operand 3 skips it.
                    if (GameCanvas.switchValue == this.byteOperand1) {
                        this.skipFlag = false;
                    } else {
                        this.skipFlag = true;
                    }
                }
                break;
            case 77:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    if (GameCanvas.switchValue > this.byteOperand1) {
                        this.skipFlag = false;
                    } else {
                        this.skipFlag = true;
                    }
                }
                break;
            case 78:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    if (GameCanvas.switchValue < this.byteOperand1) {
                        this.skipFlag = false;
                    } else {
                        this.skipFlag = true;
                    }
                }
                break;
            case 79:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    if (GameCanvas.switchValue != this.byteOperand1) {
                        this.skipFlag = false;
                    } else {
                        this.skipFlag = true;
                    }
                }
                break;
            case 80:
                this.intOperand1 = this.readInt();
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    canvas.enterBattle(this.intOperand1, this.byteOperand1);
                }
                break;
            case 81:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                if (!this.skipFlag) {
                    canvas.showPortrait(this.byteOperand1, this.byteOperand2, this.byteOperand3);
                }
                break;
            case 82:
                if (!this.skipFlag) {
                    canvas.startFollow();
                }
                break;
            case 83:
                if (!this.skipFlag) {
                    // Advances the transition once per command executed.
                    GameCanvas.transition.tick();
                }
                break;
            case 84:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setRoleShown(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 85:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    // Opcode 85 jumps to the table entry given by the operand within the current
                    // script. Decoding continues there on the next execute call.
                    this.jumpTo(this.byteOperand1);
                }
                break;
            case 86:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    for(int i = 0; i < GameState.backLayers.length; ++i) {
                        if (GameState.backLayers[i].id == this.byteOperand1) {
                            // The level is set to 40 and levelUp is then called forty times. The
                            // outer loop does not stop at the first match, so every backLayers
                            // entry with this id is treated the same way.
                            GameState.backLayers[i].level = 40;

                            for(int step = 0; step < 40; ++step) {
                                GameState.backLayers[i].levelUp();
                            }
                        }
                    }
                }
                break;
            case 87:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    for(int i = 0; i < GameState.backLayers.length; ++i) {
                        if (GameState.backLayers[i].id == this.byteOperand1) {
                            // Resets to level 1 and clears exp. It then refills hp and mp,
                            // but only after refreshStats, so the refill uses the maximum values
                            // as they stand after recalculation.
                            GameState.backLayers[i].level = 1;
                            GameState.backLayers[i].exp = 0;
                            GameState.backLayers[i].levelUp();
                            GameState.backLayers[i].refreshStats();
                            GameState.backLayers[i].hp = GameState.backLayers[i].maxHp;
                            GameState.backLayers[i].mp = GameState.backLayers[i].maxMp;
                        }
                    }
                }
                break;
            case 88:
                break;
            case 89:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.removeEquipN(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 90:
                if (!this.skipFlag) {
                    GameCanvas.openSaveMenu();
                }
                break;
            case 91:
                this.stringOperand1 = this.readString();
                if (!this.skipFlag) {
                    GameCanvas.showFullScreen(this.stringOperand1);
                }
                break;
            case 92:
                if (!this.skipFlag) {
                    // Opcode 92 stops the bars before it sets GameCanvas.screen to 8.
                    canvas.stopBars();
                    GameCanvas.screen = 8;
                }
                break;
            case 94:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.giveConsumable(this.byteOperand1);
                }
                break;
            case 95:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.addEnemy(this.intOperand1);
                }
                break;
            case 96:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.playBattleMusic(this.byteOperand1);
                }
                break;
            case 97:
                break;
            case 98:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    // Opcode 98 runs the block only when its operand is zero or negative; any
                    // positive value sets skipFlag.
                    if (0 >= this.intOperand1) {
                        this.skipFlag = false;
                    } else {
                        this.skipFlag = true;
                    }
                }
                break;
            case 99:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    canvas.startBars(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 100:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                this.byteOperand2 = this.readByte();
                this.byteOperand3 = this.readByte();
                this.byteOperand4 = this.readByte();
                if (!this.skipFlag) {
                    canvas.showPortraitIcon(this.byteOperand1, this.intOperand1, this.intOperand2, this.byteOperand2, this.byteOperand3, this.byteOperand4);
                }
                break;
            case 101:
                this.byteOperand1 = this.readByte();
                // Opcode 101 consumes one byte and does nothing with it.
                break;
            case 102:
                this.intOperand1 = this.readInt();
                if (!this.skipFlag) {
                    // Opcode 102 runs the block when the first layer's gold is at least the
                    // operand. For example, gold 500 with operand 300 runs it, and operand 600
                    // skips it.
                    if (GameState.layers[0].gold >= this.intOperand1) {
                        this.skipFlag = false;
                    } else {
                        this.skipFlag = true;
                    }
                }
                break;
            case 103:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setHeroSprite(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 104:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.setNpcEffect(this.byteOperand1, this.byteOperand2);
                }
                break;
            case 105:
                if (!this.skipFlag) {
                    canvas.startFollowStop();
                }
                break;
            case 107:
                this.byteOperand1 = this.readByte();
                this.byteOperand2 = this.readByte();
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                if (!this.skipFlag) {
                    canvas.setEffect(this.byteOperand1, this.byteOperand2, this.intOperand1, this.intOperand2);
                }
                break;
            case 108:
                if (!this.skipFlag) {
                    GameCanvas.addStats();
                }
                break;
            case 109:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    GameCanvas.addPartyLevels(this.byteOperand1);
                }
                break;
            case 110:
                if (!this.skipFlag) {
                    GameCanvas.initAdHolder();
                }
                break;
            case 111:
                this.byteOperand1 = this.readByte();
                // The operand is printed before the skip test, so it is logged even inside a
                // skipped block.
                System.out.println("by1=" + this.byteOperand1);
                if (!this.skipFlag) {
                    canvas.setBackground(this.byteOperand1);
                }
                break;
            case 112:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    // The signed byte is added to GameState.cameraY, so data values 128 to 255
                    // move it by -128 to -1.
                    GameState.cameraY += this.byteOperand1;
                }
                break;
            case 113:
                this.byteOperand1 = this.readByte();
                if (!this.skipFlag) {
                    // Opcode 113 runs the block only when checkCount finds at least that many
                    // stocked slots.
                    this.checkCount(this.byteOperand1);
                }
                break;
            case 114:
                this.byteOperand1 = this.readByte();
                this.intOperand1 = this.readInt();
                this.intOperand2 = this.readInt();
                if (!this.skipFlag) {
                    GameCanvas.loadMapAt(this.byteOperand1, this.intOperand1, this.intOperand2);
                }
                break;
            // Any other value consumes only the opcode byte, including 93, 106, values above 114
            // and opcodes widened to negative numbers, so the bytes that follow are taken as the
            // next command.
            default:
                break;
        }

    }

    // Reads a 16-bit entry from the offset table at the start of the script
    // and moves that many bytes past the entry.
    protected final void jumpTo(byte scriptId) {
        this.position = 0;
        // Each table entry is two bytes, so entry n starts at byte 2n; entry 3 begins at byte 6.
        this.skip(scriptId * 2);
        byte[] bytes = new byte[]{this.code[this.position++], this.code[this.position++]};
        // The entry is little-endian, and the single-pass loop adds the high byte. For example,
        // bytes 0x10 and 0x01 give 16 + 256 = 272.
        int offset = bytes[0] & 255;

        for(int i = 1; i < 2; ++i) {
            offset += (bytes[1] & 255) << 8;
        }

        // The offset counts from just after the entry, not from the start of the array. For entry
        // 3 with offset 272, the cursor lands on 8 + 272 = 280.
        this.skip(offset);
    }

    /**
     * Sets skipFlag to mark the following block as skipped unless the first layer holds the item.
     * Each type searches the slots of that type for a matching id with at least count units.
     */
    private void checkRequirement(int type, int itemId, int count) {
        // Starts cleared, so an empty slot array, or a type above 2, leaves the block running.
        this.skipFlag = false;
        int i;
        if (type < 2) {
            // Every slot that misses sets the flag, and the first match clears it and stops the
            // loop. The flag ends set only when no slot matches; for example, a match at slot 4
            // after four misses leaves it cleared.
            for(i = 0; i < GameState.layers[0].inventory.ids[type].length; ++i) {
                if (GameState.layers[0].inventory.ids[type][i] == itemId && GameState.layers[0].inventory.counts[type][i] >= count) {
                    this.skipFlag = false;
                    break;
                }

                this.skipFlag = true;
            }
        } else if (type == 2) {
            for(i = 0; i < GameState.layers[0].inventory.ids[type].length; ++i) {
                if (GameState.layers[0].inventory.ids[type][i] == itemId && GameState.layers[0].inventory.counts[type][i] >= count) {
                    this.skipFlag = false;
                    break;
                }

                this.skipFlag = true;
            }
        }

        // For type 1 the item is removed by id after the test, whether or not the test passed.
        if (type == 1) {
            GameState.layers[0].inventory.removeItem(itemId);
        }

    }

    /**
     * Counts the type-2 slots from index 7 onward that hold at least one unit, and skips the
     * following block unless that number reaches count. Slots 0 to 6 are never counted. For
     * example, with slots 7, 9 and 10 stocked, count 3 runs the block and count 4 skips it.
     */
    private void checkCount(int count) {
        this.skipFlag = false;
        int owned = 0;

        for(int i = 7; i < GameState.layers[0].inventory.ids[2].length; ++i) {
            if (GameState.layers[0].inventory.counts[2][i] >= 1) {
                ++owned;
            }
        }

        if (owned >= count) {
            this.skipFlag = false;
        } else {
            this.skipFlag = true;
        }
    }

    /**
     * Searches GameState.layers for a role with this id at or above the given level. A match
     * clears skipFlag and ends the loop by setting i to the length, while each miss before it sets
     * the flag. The flag ends set only when no role matches, and with no roles it stays cleared.
     */
    private void checkActorLevel(int id, int level) {
        this.skipFlag = false;
        Role[] roles = GameState.layers;

        for(int i = 0; i < roles.length; ++i) {
            if (roles[i].id == id && roles[i].level >= level) {
                this.skipFlag = false;
                i = roles.length;
            } else {
                this.skipFlag = true;
            }
        }

    }

    /**
     * Returns the raw signed byte; a caller that needs 0 to 255 must mask it with 255.
     */
    private byte readByte() {
        return this.code[this.position++];
    }

    // Little-endian, each byte taken unsigned.
    private int readInt() {
        // For example, bytes 0x2C, 0x01, 0x00 and 0x00 give 44 + (1 << 8) = 300. The fourth byte
        // is shifted by 24, so a value whose top bit is set comes out negative.
        byte[] bytes = new byte[]{this.code[this.position++], this.code[this.position++], this.code[this.position++], this.code[this.position++]};
        int value = bytes[0] & 255;

        for(int i = 1; i < 4; ++i) {
            value += (bytes[i] & 255) << (i << 3);
        }

        return value;
    }

    // Reads a string stored as a two-byte byte length followed by UTF-8 data.
    private String readString() {
        // The length is big-endian and counts bytes, not characters; for example, 0x00 0x09 means
        // nine data bytes. The first byte is not masked, so it must be below 0x80 to give a
        // non-negative length.
        int length = this.code[this.position++] << 8 | this.code[this.position++] & 255;
        // An array as long as the byte count is always large enough, since each decoded character
        // takes at least one byte.
        char[] chars = new char[length];
        int bytesRead = 0;
        int charCount = 0;

        while(bytesRead < length) {
            // The byte is sign-extended before the unsigned shift, so only 0x00 to 0x7F give zero
            // here and are copied as single characters.
            if (this.code[this.position] >>> 7 == 0) {
                chars[charCount++] = (char) this.code[this.position++];
                ++bytesRead;
            } else if (this.code[this.position] < -32 && this.code[this.position] > -64) {
                chars[charCount++] = (char) ((this.code[this.position++] & 31) << 6 | this.code[this.position++] & 63);
                bytesRead += 2;
            } else if (this.code[this.position] < -16 && this.code[this.position] >= -32) {
                chars[charCount++] = (char) ((this.code[this.position++] & 15) << 12 | (this.code[this.position++] & 63) << 6 | this.code[this.position++] & 63);
                bytesRead += 3;
            } else {
                // A byte that starts no one- to three-byte character is skipped.
                ++this.position;
                ++bytesRead;
            }
        }

        // Only the filled part of the array becomes the string.
        return new String(chars, 0, charCount);
    }

    private void skip(int bytes) {
        // Moves the cursor without reading. jumpTo uses it for both the table index and the
        // offset.
        this.position += bytes;
    }
}
