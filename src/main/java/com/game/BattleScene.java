/*
 * Runs one turn-based battle as a state machine held in the static state byte: 1 is the intro, 2
 * picks a ready hero, 3 is the command menu with its own subState, 4 picks targets, 5 plays
 * actions, 6 shows a banner, 7 shows results or notices, and 17 loads resources. update() advances
 * logic, handleKey() reacts to keys, and paint() both draws and steps the action animations, so
 * animation speed follows the paint rate. Hero actions run through phased animations that apply
 * damage or healing and start floating numbers through setEffectData. When no hero is ready,
 * enemyPhase lets each living monster attack in turn. checkBattleEnd decides defeat or victory and
 * grants drops, gold and experience, and resetBattle later returns the game to the map screen.
 */
package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimSprite;

/**
 * A single instance holds the battle data, but state, subState, message, messages and noticeActive
 * are static, so goBack and any other code see one shared copy.
 */
public final class BattleScene
{

    /**
     * Builds the floating-number path table and the five-slot arrays that the damage and death
     * effects use. Five slots match the largest target group (three) with room to spare, and match
     * the five message slots.
     */
    public BattleScene()
    {
        // Vertical steps for a floating number, read by index effectStep 0 to 10. The first seven
        // steps sum to 0 (-12-9-5+0+5+9+12), a hop that lands back at the start; the last four add
        // -15. A number that starts at y 80 therefore ends its path at y 65.
        effectDy = new int[] {
            -12, -9, -5, 0, 5, 9, 12, -9, -5, -1, 
            0
        };
        // Per-slot progress through effectDy and effectDx. updateFloatingNumbers sets it back to 0
        // once a batch of numbers finishes.
        effectStep = new int[5];
        // The path length: a slot steps 0..10, so it lives for 11 frames before its value is
        // zeroed.
        effectMaxStep = 10;
        // Starts true so the first enemy attacker picks a hero target and rolls damage before it
        // animates.
        needRoll = true;
        skillAttack = false;
        normalAttack = false;
        pendingSkill = false;
        roundCount = 1;
        bannerText = null;
        effectsShown = false;
        effectPosX = new int[5];
        effectPosY = new int[5];
    }

    /**
     * paint does more than draw. It also moves floating numbers, steps death effects, counts down
     * the screen shake and drives every action animation, so those advance once per paint call.
     */
    public final void paint(Graphics g)
    {
        // The intro and loading states draw only their own screen and skip the battle scene, whose
        // images may not be loaded yet.
        if(state == 1)
        {
            BaseCanvas.fillBackground(g, 0);
            g.setColor(255, 255, 255);
            // Shows introTitle followed by the intro tick counter, centred horizontally and
            // vertically.
            GfxUtil.drawTextLowered(g, (new StringBuffer(String.valueOf(introTitle))).append(introTicks).toString(), GameState.screenWidth >> 1, GameState.screenHeight >> 1, 17);
            return;
        }
        if(state == 17)
        {
            BaseCanvas.fillBackground(g, 0);
            return;
        }
        // The order matters: background and actors first, then floating numbers and death effects,
        // so numbers and effects appear above the actors and per-state overlays appear above
        // everything.
        BaseCanvas.fillBackground(g, 0);
        drawBackground(g);
        updateFloatingNumbers(g);
        drawEffects(g);
        switch(state)
        {
        case 2:
            g.setColor(16602361);
            GfxUtil.drawTextLowered(g, activeHero.name, GameState.screenWidth / 2, 10, 3);
            // The marker is drawn only while at least one hero is ready. Its height offset is
            // animTick times 2; update keeps animTick at 0 or 1, so the marker bobs between two
            // heights 2 pixels apart.
            if(heroCount > 0)
                g.drawImage(images[5], activeHero.x - 10, (activeHero.y - 75) + (animTick << 1), 0);
            animTick++;
            break;

        case 3:
            switch(subState)
            {
            // The main command menu. menuSprite plays its current action; once that action ends,
            // it switches to action menuIndex + 1, so action 0 is the opening animation and
            // actions 1 to 5 match the five commands.
            case 1:
                menuSprite.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2 + 110);
                menuSprite.paint(g);
                menuSprite.nextFrame();
                if(menuSprite.isDone())
                    menuSprite.setAction(menuIndex + 1);
                g.setColor(16602361);
                // menuLabels has five entries, one per menuIndex value 0..4 that handleKey wraps
                // around.
                GfxUtil.drawTextLowered(g, menuLabels[menuIndex], GameState.screenWidth / 2, 10, 3);
                break;

            case 2:
                drawSkillMenu(g);
                break;

            case 3:
                drawItemMenu(g);
                break;

            case 4:
                GameState.shopMenu.paint(g);
                break;

            // The flee outcome is shown only while showFleeResult is set. Text is centred by
            // measuring its width with TextMeasurer and halving the spare screen width.
            case 5:
                if(showFleeResult)
                    if(fleeSuccess)
                    {
                        message = "\u9003\u8dd1\u6210\u529f!";
                        GfxUtil.drawTextLowered(g, message, (GameState.screenWidth - TextMeasurer.getInstance().stringWidth(message)) / 2, 102, 0);
                    } else
                    {
                        message = "\u9003\u8dd1\u5931\u8d25!";
                        GfxUtil.drawTextLowered(g, message, (GameState.screenWidth - TextMeasurer.getInstance().stringWidth(message)) / 2, 102, 0);
                    }
                break;
            }
            break;

        case 4:
            drawTurnMarkers(g);
            break;

        // Action state: the shake counters move here and the chosen animation steps once per
        // paint.
        case 5:
            // screen shake countdown
            if(shakeTick < shakeMax)
            {
                shakeTick++;
                // On every second tick shakeAmount drops by shakeStep, and shakeStep shrinks
                // toward 1. From amount 10 and step 3: tick 2 gives 7, tick 4 gives 5, then 4, 3,
                // 2, 1 and 0 at tick 14.
                if(shakeTick % 2 == 0)
                {
                    if(shakeAmount > 0)
                        shakeAmount -= shakeStep;
                    if(shakeStep > 1)
                        shakeStep--;
                } else
                if(shakeTick % 2 == 1);
            } else
            {
                // Zeroing shakeMax stops the countdown until a skill sets shakeTick, shakeMax,
                // shakeAmount and shakeStep again.
                shakeMax = 0;
            }
            // enemyPhase is set once every ready hero has acted, so the monsters
            // take their turns.
            if(enemyPhase)
            {
                updateEnemyAttack(g);
            } else
            {
                // handleKey clears specialMode and skillReady on every command-menu key, then sets
                // one of them: specialMode for an item and skillReady for a skill. Neither set
                // means a plain attack.
                if(specialMode)
                    animatePartyHeal(g);
                else
                if(skillReady)
                    animateSkillCast(g);
                else
                    animateNormalAttack(g);
                // The hero status panel is hidden while a hero acts.
                showStatus = false;
            }
            break;

        case 6:
            g.setColor(255);
            GfxUtil.drawTextLowered(g, bannerText, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 17);
            // With no enemies the banner text is replaced and passed to the dialog on every paint
            // while state 6 lasts.
            if(enemyCount == 0)
            {
                bannerText = "\u6218\u6597\u5931\u8d25";
                dialog.showMessage(bannerText, false);
            }
            break;

        case 7:
            drawMessages(g);
            // The dialog box draws only while a notice text is pending. drawMessages draws the
            // paged result lines whenever they are ready.
            if(message != null)
                dialog.drawMessage(g);
            break;
        }
        // aliveMonsters is a cache that getAliveMonsters fills. It is built here the first time,
        // then reused until the next refresh.
        if(aliveMonsters == null)
            getAliveMonsters();
        if(aliveMonsters.length != 0)
        {
            // The status panel is drawn once for each hero whose id equals activeHeroId, which is
            // normally one hero.
            for(int i = 0; i < heroes.length; i++)
                if(heroes[i].id == activeHeroId)
                    drawStatusPanel(g);

        }
    }

    /**
     * Packs the filled slots of messages into messageLines in slot order, so gaps from missing
     * drops vanish. For example, slots {null, "a", null, "gold", "exp"} with messageCount 3 give
     * three lines: a, gold, exp. It then empties the slots and sets messagesReady for
     * drawMessages.
     */
    private void flushMessages()
    {
        System.out.println("diao");
        // messageCount must equal the number of non-null slots, because the loop below writes one
        // line per filled slot into an array of exactly that size.
        messageTotal = messageCount;
        // With a single message, the last filled slot becomes the only line.
        if(messageTotal == 1)
        {
            messageLines = new String[1];
            for(int i = 0; i < messages.length; i++)
                if(messages[i] != null)
                    messageLines[0] = messages[i];

        } else
        {
            messageLines = new String[messageTotal];
            int index = 0;
            for(int i = 0; i < messages.length; i++)
                if(messages[i] != null)
                {
                    messageLines[index] = messages[i];
                    index++;
                }

        }
        // The counter and the slots are cleared together, so the next result page starts from
        // empty slots.
        messageCount = 0;
        for(int i = 0; i < messages.length; i++)
            messages[i] = null;

        messagesReady = true;
    }

    private void drawMessages(Graphics g)
    {
        if(messagesReady)
        {
            GfxUtil.drawStyledBox(g, 50, 75, 120, messageLines.length * 20, 1, 4007289, GameCanvas.rectImages[0]);
            g.setColor(16777215);
            for(int i = 0; i < messageLines.length; i++)
            {
                GfxUtil.drawText(g, messageLines[i], 115, 80 + i * 19 + 10, 3);
            }

        }
    }

    /**
     * Per-tick logic for each state. Drawing and the action animations live in paint; this method
     * moves the simpler states on and runs the result pages.
     */
    public final void update()
    {
        switch(state)
        {
        case 1:
            // The intro lasts ten updates: setState(-1) moves to hero picking only when introTicks
            // reaches 10, and resets it to 0.
            introTicks++;
            setState((byte)-1);
            return;

        case 2:
            // Keeps animTick at 0 or 1 for the bobbing hero marker.
            animTick %= 2;
            return;

        case 3:
            // inputLock is set when the back key is handled, and it is released on the next
            // update.
            if(inputLock)
                inputLock = false;
            return;

        case 4:
            animTick %= 2;
            // The confirm key fills chosen[0] last. For a three-target skill it fills slot 2, then
            // slot 1, then slot 0, so testing slot 0 waits until every target is set before the
            // action starts.
            if(chosen[0] != null)
            {
                setState((byte)5);
                skillIndex = 0;
                subState = 1;
                cursorPos = 0;
                targetIndex = 0;
                menuIndex = 0;
            }
            return;

        case 5:
            return;

        case 7:
            // noticeActive marks a pending notice, such as a failed skill. In that case the
            // victory and defeat pages below are skipped and the notice path at the end runs
            // instead.
            if(!noticeActive)
            {
                // Victory flow. phase plays the heroes' action 6 and waits for the first one to
                // finish; resultStep then steps through reward, level-up and closing pages.
                if(aliveMonsters.length == 0)
                {
                    switch(phase)
                    {
                    case 0:
                        // Action 6 is started on each hero in GameState.backLayers. Only the first
                        // sprite is polled in the next phase.
                        for(int i = 0; i < GameState.backLayers.length; i++)
                            GameState.backLayers[i].battleSprite.setAction(6);

                        phase++;
                        return;

                    case 1:
                        if(GameState.backLayers[0].battleSprite.isDone())
                        {
                            message = null;
                            phase++;
                        }
                        return;

                    case 2:
                        // messageShown works as a request for the next page. It starts true, so
                        // the reward page builds at once, and afterwards only a confirm key in
                        // state 7 sets it again.
                        if(!messageShown)
                            return;
                        switch(resultStep)
                        {
                        // Reward page: up to three drop lines in slots 0 to 2, then the gold line
                        // in slot 3 and the experience line in slot 4. The drops are added to the
                        // inventory of GameState.layers[0].
                        case 0:
                            // A drop id of 0 means no drop in that slot. Slots 0 to 2 are a
                            // material, a goods item and an equipment piece, each named from the
                            // table of the inventory row it goes to.
                            if(dropIds[0] != 0)
                            {
                                message = GameState.materials.get(dropIds[0]).name;
                                GameState.layers[0].inventory.addMaterial((byte)dropIds[0]);
                                messages[0] = (new StringBuffer("\u83b7\u5f97\u7269\u54c1:")).append(message).toString();
                                messageCount++;
                            } else
                            {
                                messages[0] = null;
                                message = null;
                            }
                            // Slot 1 needs the goods entry to exist. If it does not, the slot
                            // keeps whatever it held before, which flushMessages has already
                            // cleared.
                            if(dropIds[1] != 0)
                            {
                                // The goods line is only added if the id resolves in
                                // battleScreen. A missing entry yields no message.
                                if(GameState.goods.getGoods(dropIds[1]) != null)
                                {
                                    message = GameState.goods.getGoods(dropIds[1]).name;
                                    GameState.layers[0].inventory.addGoods(dropIds[1]);
                                    messages[1] = (new StringBuffer("\u83b7\u5f97\u7269\u54c1:")).append(message).toString();
                                    messageCount++;
                                }
                            } else
                            {
                                messages[1] = null;
                                message = null;
                            }
                            if(dropIds[2] != 0)
                            {
                                message = GameState.weapons.get(dropIds[2]).name;
                                GameState.layers[0].inventory.addItem(dropIds[2]);
                                messages[2] = (new StringBuffer("\u83b7\u5f97\u7269\u54c1:")).append(message).toString();
                                messageCount++;
                            } else
                            {
                                messages[2] = null;
                                message = null;
                            }
                            // Gold and experience lines are always added, so a victory page has at
                            // least two lines.
                            message = (new StringBuffer("\u83b7\u5f97\u91d1\u94b1\uff1a")).append(goldReward).toString();
                            messages[3] = message;
                            messageCount++;
                            message = (new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c\uff1a")).append(expReward).toString();
                            messages[4] = message;
                            messageCount++;
                            message = null;
                            flushMessages();
                            break;

                        // Level-up page. Each of up to three back layers is checked against its
                        // own nextExp, and each one that qualifies fills its own slot.
                        case 1:
                            // Level-up happens when accumulated experience (exp) reaches
                            // nextExp. Experience then resets to 0, so any excess is lost.
                            if(GameState.backLayers[0].nextExp <= GameState.backLayers[0].exp)
                            {
                                GameState.backLayers[0].level++;
                                message = (new StringBuffer(String.valueOf(GameState.backLayers[0].name))).append("\u5230\u8fbe").append(GameState.backLayers[0].level).append("\u7ea7").toString();
                                messages[0] = message;
                                messageCount++;
                                GameState.backLayers[0].exp = 0;
                                GameState.backLayers[0].levelUp();
                            } else
                            {
                                messages[0] = null;
                                message = null;
                            }
                            // The length guards let parties of one or two skip the later slots
                            // without going out of bounds.
                            if(GameState.backLayers.length >= 2 && GameState.backLayers[1].nextExp <= GameState.backLayers[1].exp)
                            {
                                GameState.backLayers[1].level++;
                                message = (new StringBuffer(String.valueOf(GameState.backLayers[1].name))).append("\u5230\u8fbe").append(GameState.backLayers[1].level).append("\u7ea7").toString();
                                messages[1] = message;
                                messageCount++;
                                GameState.backLayers[1].exp = 0;
                                GameState.backLayers[1].levelUp();
                            } else
                            {
                                messages[1] = null;
                                message = null;
                            }
                            if(GameState.backLayers.length >= 3 && GameState.backLayers[2].nextExp <= GameState.backLayers[2].exp)
                            {
                                GameState.backLayers[2].level++;
                                message = (new StringBuffer(String.valueOf(GameState.backLayers[2].name))).append("\u5230\u8fbe").append(GameState.backLayers[2].level).append("\u7ea7").toString();
                                messages[2] = message;
                                messageCount++;
                                GameState.backLayers[2].levelUp();
                                GameState.backLayers[2].exp = 0;
                            } else
                            {
                                messages[2] = null;
                                message = null;
                            }
                            // When anyone levelled up, the page is shown and waits for a key.
                            // Otherwise resultStep moves on and messageShown stays set, so the
                            // next update runs the next step without waiting.
                            if(messageCount != 0)
                            {
                                System.out.println((new StringBuffer("strIndex=")).append(messageCount).toString());
                                message = null;
                                flushMessages();
                                break;
                            }
                            message = null;
                            resultStep++;
                            return;

                        case 2:
                            // Shows any lines still waiting in messages. With none, it goes
                            // straight on to the closing page.
                            if(messageCount != 0)
                            {
                                flushMessages();
                                break;
                            }
                            resultStep++;
                            return;

                        case 3:
                            // Closing page: the text depends on whether any hero is still alive.
                            if(aliveHeroes.length == 0)
                                message = "\u6218\u6597\u5931\u8d25!!";
                            else
                                message = "\u6218\u6597\u80dc\u5229!!";
                            messages[0] = message;
                            message = null;
                            messageCount++;
                            flushMessages();
                            break;

                        // After the closing page the messages are cleared, the battle is torn down
                        // and the result counters are reset for the next fight.
                        case 4:
                            message = null;
                            for(int i = 0; i < messages.length; i++)
                                messages[i] = null;

                            resetBattle();
                            resultStep = 0;
                            phase = 0;
                            return;

                        default:
                            return;
                        }
                        // Reached only after a page was flushed. Clearing the flag makes the next
                        // step wait for the confirm key.
                        messageShown = false;
                        return;

                    default:
                        return;
                    }
                }
                // Defeat flow: resultStep 0 shows the defeat notice once per request, then a key
                // moves to step 1.
                if(aliveHeroes.length == 0)
                {
                    switch(resultStep)
                    {
                    case 0:
                        message = "\u6218\u6597\u5931\u8d25";
                        if(messageShown)
                            dialog.showMessage(message, false);
                        messageShown = false;
                        return;

                    case 1:
                        // With no lives left the game goes to screen 8 after teardown. Otherwise
                        // the battle is torn down and the counters reset.
                        if(GameCanvas.lives == 0)
                        {
                            resetBattle();
                            GameCanvas.screen = 8;
                            return;
                        }
                        resetBattle();
                        resultStep = 0;
                        phase = 0;
                        return;

                    case 2:
                        // Restores every hero to full HP and MP, clears their acted flag and idle
                        // pose, then returns to hero picking in state 2.
                        for(int i = 0; i < heroes.length; i++)
                        {
                            heroes[i].hp = heroes[i].maxHp;
                            heroes[i].mp = heroes[i].maxMp;
                            heroes[i].dirty = false;
                            heroes[i].battleSprite.setAction(0);
                        }

                        message = null;
                        heroIndex = 0;
                        skillIndex = 0;
                        menuIndex = 0;
                        phase = 0;
                        enemyPhase = false;
                        state = 2;
                        break;
                    }
                    return;
                }
                return;
            }
            // A pending notice: both branches show the text once through the dialog and clear
            // messageShown, so the dialog is not triggered again on later ticks. The confirm key
            // in state 7 then returns to the skill menu.
            if(!skillFailed && aliveHeroes.length != 0 && aliveMonsters.length != 0)
            {
                if(message != null && messageShown)
                    dialog.showMessage(message, false);
                messageShown = false;
                return;
            }
            if(message != null && messageShown)
                dialog.showMessage(message, false);
            messageShown = false;
            break;

        case 17:
            // loadResources acts on GameCanvas.progress and does not change it, so the loading
            // steps advance only as that counter changes.
            loadResources();
            return;
        }
    }

    /**
     * Must run before loading. heroes are needed from step 25, backgroundId at step 70 and
     * monsters at step 75. count is kept as enemyCount, which the banner state checks for 0.
     */
    public final void setBattleData(int bgId, Role[] heroList, Monster2[] monsterList, int count)
    {
        backgroundId = bgId;
        enemyCount = count;
        heroes = heroList;
        monsters = monsterList;
    }

    /**
     * Loads resources in steps keyed by GameCanvas.progress, one step per call, so loading spreads
     * across frames. Steps must run in rising order: 25 needs heroes, 55 needs images from 50, and
     * 75 and 80 need the actor arrays.
     */
    public final void loadResources()
    {
        switch(GameCanvas.progress)
        {
        case 15:
            // Both sprites come from the same file, with indices 2 and 3: one for the command
            // menus and one for the hero status panel.
            menuSprite = GfxUtil.loadSprite("/sp/menu", (byte)2);
            statusSprite = GfxUtil.loadSprite("/sp/menu", (byte)3);
            uiImage = GfxUtil.loadImage("/ui/gang.png");
            // Effects are created only when missing. resetBattle releases and nulls them, so each
            // new battle loads them again.
            if(hitEffect == null)
                hitEffect = new Effect("/spx/xs.sprite", "/spx/xs.png");
            if(skillEffect == null)
                skillEffect = new Effect("/spx/bd.sprite", "/spx/bd.png");
            if(strikeEffect == null)
                strikeEffect = new Effect("/spx/yanhui.sprite", "/spx/yanhui.png");
            break;

        // The item grid is built from row 0 of the first hero's inventory. The effect arrays get
        // five slots to match effectStep and the death-effect positions.
        case 25:
            skillCounts = new byte[4];
            buildItemList();
            effectX = new int[5];
            effectY = new int[5];
            effectValue = new int[5];
            effectType = new int[5];
            break;

        case 30:
            dialog = GameCanvas.dialogBox;
            break;

        // Counts the non-zero skill ids of each party layer. The menus read the count as
        // skillCounts[activeHeroId - 1] and show skillIds[0..count-1], so the order of
        // GameState.layers must follow hero ids from 1, and filled ids must come before empty
        // ones.
        case 35:
            for(int i = 0; i < GameState.layers.length; i++)
            {
                for(int j = 0; j < GameState.layers[i].skillIds.length; j++)
                    if(GameState.layers[i].skillIds[j] != 0)
                        skillCounts[i]++;

            }

            break;

        case 45:
            for(int i = 0; i < GameState.layers.length; i++)
            {
                // Each count restarts from 0, so step 45 gives the same totals even though step 35
                // already counted. skillCounts has four entries, which allows at most four layers.
                skillCounts[i] = 0;
                for(int j = 0; j < GameState.layers[i].skillIds.length; j++)
                    if(GameState.layers[i].skillIds[j] != 0)
                        skillCounts[i]++;

            }

            // Arrays only; the images are filled by steps 50, 55 and 65.
            effectFrames = new Image[7];
            images = new Image[7];
            barImages = new Image[4];
            break;

        case 50:
            // Loads zu0 to zu6. By use: 1 is the side frame, 2 covers the status bars, 4 is the
            // unit info panel, 5 is the pointer marker and 6 is the strip sliced below.
            for(int i = 0; i < images.length; i++)
                images[i] = GfxUtil.loadImage((new StringBuffer("/zu/zu")).append(i).append(".png").toString());

            break;

        case 55:
            // images[6] is cut into five equal horizontal bands and the first four are kept. A
            // strip 50 pixels high gives bands 10 pixels high at y 0, 10, 20 and 30.
            barImages[0] = Image.createImage(images[6], 0, 0, images[6].getWidth(), images[6].getHeight() / 5, 0);
            barImages[1] = Image.createImage(images[6], 0, images[6].getHeight() / 5, images[6].getWidth(), images[6].getHeight() / 5, 0);
            barImages[2] = Image.createImage(images[6], 0, (images[6].getHeight() / 5) << 1, images[6].getWidth(), images[6].getHeight() / 5, 0);
            barImages[3] = Image.createImage(images[6], 0, (images[6].getHeight() / 5) * 3, images[6].getWidth(), images[6].getHeight() / 5, 0);
            break;

        case 65:
            // File numbering starts at 1, so pp1 goes into index 0. Index 0 flashes on critical
            // hits, 1 on a skipped monster turn, 3 on a status heal and 6 on an enemy miss.
            for(int i = 0; i < 7; i++)
                effectFrames[i] = GfxUtil.loadImage((new StringBuffer("/zu/pp")).append(i + 1).append(".png").toString());

            break;

        case 70:
            background = GfxUtil.loadImage((new StringBuffer("/bg/bg")).append(backgroundId).append(".png").toString());
            break;

        case 75:
            // Clears any fade still running before the monsters are placed.
            if(GameCanvas.fadeActive)
                GameCanvas.fadeActive = false;
            // Positions depend on how many monsters there are. Formations exist only for 1 to 3
            // monsters; anything else gets (0, 0).
            for(int i = 0; i < monsters.length; i++)
            {
                Position p = getMonsterFormationPosition(monsters.length, i);
                monsters[i].setPosition(p.x, p.y);
            }

            break;

        case 80:
            // Heroes are placed on the right-hand formation, made visible and set to idle action
            // 0. Both the hero fields and the battle sprite position are set.
            for(int i = 0; i < heroes.length; i++)
            {
                Position p = getFormationPosition(heroes.length, i);
                heroes[i].x = p.x;
                heroes[i].y = p.y;
                heroes[i].visible = true;
                heroes[i].battleSprite.setPosition(p.x, p.y);
                heroes[i].battleSprite.setAction(0);
            }

            break;

        case 85:
            break;

        // Obtains the EffectManager singleton before combat, where it is used every frame.
        case 90:
            EffectManager.getInstance();
            break;

        case 95:
            // Picks the active hero from the ready list. If no hero is ready, this also switches
            // to the enemy phase.
            getReadyHeroes();
            break;
        }
    }

    /**
     * Packs the non-zero ids from inventory row 0 into itemIds with their counts. ids {3, 0, 5}
     * with counts {2, 0, 1} give itemIds {3, 5}, itemCounts {2, 1} and itemTotal 2. Both arrays
     * are sized to the full row, so entries after itemTotal stay 0.
     */
    private void buildItemList()
    {
        itemTotal = 0;
        itemIds = new byte[heroes[0].inventory.ids[0].length];
        itemCounts = new byte[heroes[0].inventory.ids[0].length];
        for(int i = 0; i < heroes[0].inventory.ids[0].length; i++)
            if(heroes[0].inventory.ids[0][i] != 0)
            {
                itemIds[itemTotal] = heroes[0].inventory.ids[0][i];
                itemCounts[itemTotal] = heroes[0].inventory.counts[0][i];
                itemTotal++;
            }

        System.out.println((new StringBuffer("goodsmax=")).append(itemTotal).toString());
    }

    /**
     * -1 means "advance": 1 to 2 (only when introTicks reaches 10, which then resets), 2 to 3, 3
     * to 4 (resetting the target cursor), 4 to 5 and 5 to 6. Other states stay as they are. Any
     * other value is stored directly.
     */
    private void setState(byte newState)
    {
        if(newState == -1)
        {
            switch(state)
            {
            default:
                return;

            case 17:
                return;

            case 1:
                if(introTicks == 10)
                {
                    introTicks = 0;
                    state = 2;
                }
                return;

            case 2:
                state = 3;
                return;

            case 3:
                targetIndex = 0;
                state = 4;
                return;

            case 5:
                state = 6;
                return;

            case 4:
                state = 5;
                return;
            }
        } else
        {
            state = newState;
            return;
        }
    }

    /**
     * Back-key handling. In the command menu a sub-menu returns to the main menu (subState 1), and
     * the main menu returns to hero picking. Target picking returns to the command menu. Other
     * states ignore it.
     */
    public static void goBack()
    {
        switch(state)
        {
        default:
            return;

        case 3:
            switch(subState)
            {
            default:
                subState = 1;
                return;

            case 1:
                state = 2;
                return;
            }

        case 4:
            state = 3;
            return;
        }
    }

    /**
     * The number-key codes 53, 50, 56, 52 and 54 are the MIDP codes for keys 5, 2, 8, 4 and 6.
     * Each is paired with a negative code that does the same thing here: confirm, up, down, left
     * and right. -6 and -7 are the soft keys.
     */
    public final void handleKey(int keyCode)
    {
        switch(state)
        {
        case 2:
            switch(keyCode)
            {
            case -5: 
            case 53:
                // Confirming moves to the command menu. The status panel shows the sprite action
                // for the chosen hero's id minus 1, and the menu restarts its opening animation.
                System.out.println((new StringBuffer("\u6700\u7ec8\u786e\u8ba4\u7684\u82f1\u96c4\u7684ID=")).append(findActiveIndex()).toString());
                setState((byte)-1);
                statusSprite.setAction(readyHeroes[heroIndex].id - 1);
                showStatus = true;
                menuSprite.setAction(0);
                subState = 1;
                animTick = 0;
                break;

            case -2: 
            case 56:
                // The current hero's sprite is shifted back by (+10, +10) before the index
                // changes. getReadyHeroes, called here to get the length, also re-points
                // activeHero at readyHeroes[heroIndex]. The later println calls run it again after
                // the index changes, which makes the newly selected hero active.
                activeHero.battleSprite.setPosition(activeHero.x + 10, activeHero.y + 10);
                // heroIndex wraps around the ready list: after the last hero it returns to 0, and
                // going up from 0 it jumps to the last.
                if(heroIndex < getReadyHeroes().length - 1)
                    heroIndex++;
                else
                    heroIndex = 0;
                activeHero.battleSprite.setPosition(activeHero.x - 10, activeHero.y - 10);
                System.out.println("\u4e0b");
                System.out.println((new StringBuffer("\u603b\u82f1\u96c4\u957f\u5ea6=")).append(getReadyHeroes().length).toString());
                System.out.println((new StringBuffer("\u7bad\u5934\u6307\u5411\u7684\u82f1\u96c4\u7684ID=")).append(heroIndex).toString());
                break;

            case -1: 
            case 50:
                activeHero.battleSprite.setPosition(activeHero.x + 10, activeHero.y + 10);
                if(heroIndex > 0)
                    heroIndex--;
                else
                    heroIndex = getReadyHeroes().length - 1;
                activeHero.battleSprite.setPosition(activeHero.x - 10, activeHero.y - 10);
                System.out.println("\u4e0a");
                System.out.println((new StringBuffer("\u603b\u82f1\u96c4\u957f\u5ea6=")).append(getReadyHeroes().length).toString());
                System.out.println((new StringBuffer("\u7bad\u5934\u6307\u5411\u7684\u82f1\u96c4\u7684ID=")).append(heroIndex).toString());
                break;
            }
            break;

        case 3:
            // Both action flags are cleared on every key press in the command menu, so only the
            // choice confirmed last is set when state 5 starts.
            skillReady = false;
            specialMode = false;
            switch(subState)
            {
            case 1:
                switch(keyCode)
                {
                // Only hides the status panel. The back-key check at the end of handleKey then
                // returns to hero picking.
                case -7: 
                    showStatus = false;
                    break;

                case -6: 
                case -5: 
                case 53:
                    switch(menuIndex)
                    {
                    case 0:
                        // Plain attack: one slot, and the cursor starts on the first living
                        // monster.
                        candidates = getAliveMonsters();
                        chosen = new Actor[1];
                        preview = new Actor[1];
                        preview[0] = candidates[0];
                        targetCount = candidates.length;
                        setState((byte)-1);
                        break;

                    case 1:
                        subState = 2;
                        break;

                    case 2:
                        // The item list is rebuilt from the inventory each time the item menu
                        // opens, so counts changed since the last battle step are shown.
                        buildItemList();
                        subState = 3;
                        break;

                    case 3:
                        showStatus = false;
                        // Defend: the hero is marked boosted and as having acted. boosted is
                        // cleared when the enemy phase ends or the battle ends.
                        activeHero.boosted = true;
                        activeHero.dirty = true;
                        animTick = 0;
                        turnCounter++;
                        heroIndex = 0;
                        skillIndex = 0;
                        menuIndex = 0;
                        // The turn ends as after any action. If the battle is not over, either the
                        // enemy phase starts (no ready heroes left) or picking moves to the next
                        // hero.
                        if(!checkBattleEnd())
                        {
                            if(getReadyHeroes().length == 0)
                            {
                                enemyPhase = true;
                                setState((byte)5);
                                break;
                            }
                            setState((byte)2);
                            break;
                        }
                        state = 7;
                        break;

                    case 4:
                        // The flee outcome is decided on confirm, and subState 5 shows it until
                        // the next confirm.
                        showFleeResult = true;
                        // Fleeing always fails while any monster has special (boss) set. Otherwise it
                        // succeeds 30% of the time.
                        if(!hasSpecialMonster())
                            fleeSuccess = GfxUtil.rollChance(30);
                        else
                            fleeSuccess = false;
                        subState = 5;
                        break;
                    }
                    break;

                case -2: 
                case 56:
                    // menuIndex wraps over the five commands, 0 to 4.
                    menuIndex++;
                    if(menuIndex > 4)
                        menuIndex = 0;
                    break;

                case -1: 
                case 50:
                    menuIndex--;
                    if(menuIndex < 0)
                        menuIndex = 4;
                    break;
                }
                break;

            case 2:
                switch(keyCode)
                {
                case -5: 
                case 53:
                    System.out.println("\u4f7f\u7528\u6280\u80fd");
                    // Nothing happens for a hero without skills. activeHeroId is 1-based, so id 1
                    // reads skillCounts[0].
                    if(skillCounts[activeHeroId - 1] != 0)
                    {
                        skillFailed = false;
                        noticeActive = false;
                        selectedSkill = GameState.skills.getSkill(activeHero.skillIds[skillIndex]);
                        // With enough MP the targets are chosen now. Otherwise a notice goes to
                        // state 7, and its confirm key returns to this menu.
                        if(activeHero.mp >= selectedSkill.cost)
                        {
                            skillReady = true;
                            chooseSkillTargets();
                        } else
                        {
                            message = "\u6ca1\u6709\u8db3\u591f\u7684\u6c14\u91cf\uff01";
                            skillFailed = true;
                            noticeActive = true;
                            messageShown = true;
                            state = 7;
                        }
                        // Revive-type skills (type 5) are checked a second time and also need a
                        // dead hero. When both checks pass, chooseSkillTargets runs twice.
                        if(selectedSkill.type == 5)
                            if(activeHero.mp >= selectedSkill.cost && getDeadHeroes().length != 0)
                            {
                                skillReady = true;
                                chooseSkillTargets();
                            } else
                            {
                                message = "\u6761\u4ef6\u4e0d\u7b26\u5408\uff01";
                                skillFailed = true;
                                noticeActive = true;
                                messageShown = true;
                                state = 7;
                            }
                    }
                    break;

                case -2: 
                case 56:
                    skillFailed = false;
                    noticeActive = false;
                    // skillIndex wraps over this hero's skill count. skillInfo is refreshed for
                    // the description shown in the menu.
                    if(skillIndex < skillCounts[activeHeroId - 1] - 1)
                        skillIndex++;
                    else
                        skillIndex = 0;
                    if(skillCounts[activeHeroId - 1] != 0)
                    {
                        skillInfo = GameState.skills.getSkill(activeHero.skillIds[skillIndex]);
                        subState = 2;
                    }
                    break;

                case -1: 
                case 50:
                    skillFailed = false;
                    noticeActive = false;
                    if(skillIndex > 0)
                        skillIndex--;
                    else
                    if(skillCounts[activeHeroId - 1] != 0)
                        skillIndex = skillCounts[activeHeroId - 1] - 1;
                    if(skillCounts[activeHeroId - 1] != 0)
                    {
                        skillInfo = GameState.skills.getSkill(activeHero.skillIds[skillIndex]);
                        subState = 2;
                    }
                    break;
                }
                break;

            case 3:
                switch(keyCode)
                {
                case -5: 
                case 53:
                    // canUseItem is set while drawing the item menu, when the cursor is on a real
                    // item.
                    if(canUseItem)
                    {
                        // Item use sets specialMode so state 5 runs animatePartyHeal, and the grid
                        // cursor goes back to the first cell.
                        specialMode = true;
                        chooseItemTargets();
                        cursorPos = 0;
                        canUseItem = false;
                    }
                    break;

                case -4: 
                case 54:
                    // The cursor walks a 4 by 4 grid of 16 cells, 0..15, wrapping at both ends,
                    // even past the last real item.
                    cursorPos++;
                    if(cursorPos > 15)
                        cursorPos = 0;
                    break;

                case -3: 
                case 52:
                    cursorPos--;
                    if(cursorPos < 0)
                        cursorPos = 15;
                    break;
                }
                break;

            case 4:
                // The shop menu gets every key, and the back-key check below skips subState 4 so
                // the menu keeps its own back behaviour.
                GameState.shopMenu.handleKey(keyCode);
                break;

            case 5:
                switch(keyCode)
                {
                case -5: 
                case 53:
                    showFleeResult = false;
                    // A successful flee ends the battle at once, with no rewards.
                    if(fleeSuccess)
                    {
                        message = null;
                        resetBattle();
                        break;
                    }
                    message = null;
                    // A failed flee costs the hero's turn, and the turn then ends like any other
                    // action.
                    activeHero.dirty = true;
                    animTick = 0;
                    turnCounter++;
                    heroIndex = 0;
                    skillIndex = 0;
                    menuIndex = 0;
                    phase = 0;
                    if(!checkBattleEnd())
                    {
                        if(getReadyHeroes().length == 0)
                        {
                            enemyPhase = true;
                            setState((byte)5);
                        } else
                        {
                            setState((byte)2);
                        }
                    }
                    break;
                }
                break;
            }
            break;

        case 4:
            // Skill targeting can hold one to three slots. Item and plain attack targeting below
            // use only chosen[0].
            if(skillReady)
            {
                switch(keyCode)
                {
                case -5: 
                case 53:
                    // Fills the slots from the end. A two-slot skill fills both on the first
                    // press. A three-slot skill fills slot 2, then slot 1 (from preview[2]), then
                    // slot 0, and update waits for slot 0.
                    if(chosen[chosen.length - 1] == null)
                    {
                        if(chosen.length == 2)
                        {
                            chosen[chosen.length - 1] = preview[chosen.length - 1];
                            chosen[chosen.length - 2] = preview[chosen.length - 2];
                        } else
                        {
                            chosen[chosen.length - 1] = preview[chosen.length - 1];
                        }
                    } else
                    if(chosen.length == 3 && chosen[1] == null)
                        chosen[1] = preview[2];
                    else
                    if(chosen[0] == null)
                        chosen[0] = preview[0];
                    break;

                case -2: 
                case 56:
                    // Moving down slides a window forward over candidates, wrapping to the start.
                    // With four candidates and three slots, targetIndex 2 previews [2, 3, 0] and
                    // targetIndex 3 previews [3, 0, 1].
                    if(targetIndex < candidates.length - 1)
                        targetIndex++;
                    else
                        targetIndex = 0;
                    if(chosen.length == 1)
                        preview[0] = candidates[targetIndex];
                    else
                    if(chosen.length == 2)
                    {
                        if(targetIndex < candidates.length - 1)
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[targetIndex + 1];
                        } else
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[0];
                        }
                    } else
                    if(chosen.length == 3)
                        if(targetIndex + 1 < candidates.length - 1)
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[targetIndex + 1];
                            preview[2] = candidates[targetIndex + 2];
                        } else
                        if(targetIndex < candidates.length - 1)
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[targetIndex + 1];
                            preview[2] = candidates[0];
                        } else
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[0];
                            preview[2] = candidates[1];
                        }
                    break;

                case -1: 
                case 50:
                    // Moving up slides the window backward. With four candidates and three slots,
                    // targetIndex 1 previews [1, 0, 3] and targetIndex 0 previews [0, 3, 2].
                    if(targetIndex > 0)
                        targetIndex--;
                    else
                        targetIndex = candidates.length - 1;
                    if(chosen.length == 1)
                        preview[0] = candidates[targetIndex];
                    else
                    if(chosen.length == 2)
                    {
                        if(targetIndex > 0)
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[targetIndex - 1];
                        } else
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[candidates.length - 1];
                        }
                    } else
                    if(chosen.length == 3)
                        if(targetIndex - 1 > 0)
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[targetIndex - 1];
                            preview[2] = candidates[targetIndex - 2];
                        } else
                        if(targetIndex > 0)
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[targetIndex - 1];
                            preview[2] = candidates[candidates.length - 1];
                        } else
                        {
                            preview[0] = candidates[targetIndex];
                            preview[1] = candidates[candidates.length - 1];
                            preview[2] = candidates[candidates.length - 2];
                        }
                    break;
                }
            } else
            if(specialMode)
                switch(keyCode)
                {
                case -5: 
                case 53:
                    // Confirming picks the candidate under the cursor, and update then starts the
                    // action. targetCount equals candidates.length here.
                    chosen[0] = candidates[targetIndex];
                    break;

                case -2: 
                case 56:
                    if(targetIndex < targetCount - 1)
                        targetIndex++;
                    else
                        targetIndex = 0;
                    preview[0] = candidates[targetIndex];
                    break;

                case -1: 
                case 50:
                    if(targetIndex > 0)
                        targetIndex--;
                    else
                        targetIndex = targetCount - 1;
                    preview[0] = candidates[targetIndex];
                    break;
                }
            else
                switch(keyCode)
                {
                case -5: 
                case 53:
                    chosen[0] = candidates[targetIndex];
                    break;

                case -2: 
                case 56:
                    if(targetIndex < targetCount - 1)
                        targetIndex++;
                    else
                        targetIndex = 0;
                    preview[0] = candidates[targetIndex];
                    break;

                case -1: 
                case 50:
                    if(targetIndex > 0)
                        targetIndex--;
                    else
                        targetIndex = targetCount - 1;
                    preview[0] = candidates[targetIndex];
                    break;
                }
            break;

        case 6:
            switch(keyCode)
            {
            case -5: 
            case 53:
                // In state 6 setState(-1) has no next state, so the state stays the same.
                setState((byte)-1);
                break;
            }
            break;

        case 7:
            // In state 7 the confirm key is routed by outcome: victory pages, defeat pages, or a
            // notice that returns to the skill menu.
            if(aliveMonsters.length == 0)
            {
                switch(keyCode)
                {
                case -5: 
                case 53:
                    // Victory pages turn only once drawMessages has a page to show. resultStep is
                    // capped at 10.
                    if(messagesReady && resultStep < 10)
                    {
                        resultStep++;
                        messageShown = true;
                    }
                    break;
                }
            } else
            if(aliveHeroes.length == 0)
            {
                switch(keyCode)
                {
                case -5: 
                case 53:
                    resultStep++;
                    messageShown = true;
                    break;
                }
            } else
            {
                switch(keyCode)
                {
                case -5: 
                case 53:
                    // Closes a notice such as a failed skill: the game returns to screen 7 and to
                    // the skill list with its flags cleared.
                    GameCanvas.screen = 7;
                    message = null;
                    noticeActive = false;
                    skillFailed = false;
                    messageShown = true;
                    state = 3;
                    subState = 2;
                    break;
                }
            }
            break;
        }
        // This runs after the state switch in the same call, so -7 can both close the status panel
        // and go back a level. inputLock holds input until the next update.
        if(keyCode == -7 && subState != 4)
        {
            goBack();
            skillIndex = 0;
            inputLock = true;
        }
    }

    /**
     * Tears the battle down. It restores map positions and safe stats, drops battle-only
     * references, reloads map sprites for the party, NPCs and monsters, then hands control back to
     * map screen 6. skillEffect and hitEffect must exist (loading step 15) before it runs.
     */
    private void resetBattle()
    {
        // Rewards are zeroed here because checkBattleEnd adds to them rather than replacing them.
        goldReward = 0;
        expReward = 0;
        message = null;
        dropIds = null;
        // Positions come from GameState.savedX and savedY, one pair per party layer.
        for(int i = 0; i < GameState.layers.length; i++)
            GameState.layers[i].setPosition(GameState.savedX[i], GameState.savedY[i]);

        for(int i = 0; i < GameState.layers.length; i++)
        {
            GameState.layers[i].dirty = false;
            // A hero at 0 HP is put back on the map with 1 HP. All buff counters are cleared, so
            // no effect carries into the next battle.
            if(GameState.layers[i].hp == 0)
                GameState.layers[i].hp = 1;
            GameState.layers[i].boostTurns = 0;
            GameState.layers[i].evadeTurns = 0;
            GameState.layers[i].guardTurns = 0;
            GameState.layers[i].atkTurns = 0;
        }

        heroIndex = 0;
        targetIndex = 0;
        animTick = 0;
        menuIndex = 0;
        skillIndex = 0;
        cursorPos = 0;
        // The battle-only arrays and effects are nulled so System.gc below can free them. The next
        // battle rebuilds them in loadResources.
        heroes = null;
        skillEffect.release();
        skillEffect = null;
        if(strikeEffect != null)
            strikeEffect.release();
        strikeEffect = null;
        hitEffect.release();
        hitEffect = null;
        dialog = null;
        candidates = null;
        chosen = null;
        preview = null;
        skillCounts = null;
        itemIds = null;
        itemCounts = null;
        itemTotal = 0;
        effectX = null;
        effectY = null;
        effectValue = null;
        effectStep = null;
        effectType = null;
        dropIds = null;
        effectDx = null;
        effectPosX = null;
        effectPosY = null;
        effectFrames = null;
        background = null;
        for(int i = 0; i < GameState.backLayers.length; i++)
        {
            // Battle sprites are dropped and the map sprite is reloaded from /sp/role using each
            // layer's id.
            if(GameState.backLayers[i].battleSprite != null)
                GameState.backLayers[i].battleSprite = null;
            GameState.backLayers[i].sprite = GfxUtil.loadSprite("/sp/role", GameState.backLayers[i].id);
            // Only the first back layer is turned to GameCanvas.heroDir; it is set again on every
            // pass of the loop.
            GameState.backLayers[0].sprite.setAction(GameCanvas.heroDir);
        }

        for(int i = 0; i < GameState.enemies.length; i++)
            if(GameState.enemies[i].battleSprite != null)
                GameState.enemies[i].battleSprite = null;

        GameState.enemies = new Monster2[0];
        byte loadedSlots[][] = new byte[GameState.npcs.length][2];
        // Each NPC without a sprite reloads one by its type and faces its saved direction again.
        for(int i = 0; i < GameState.npcs.length; i++)
            if(GameState.npcs[i].sprite == null)
            {
                System.out.println((new StringBuffer("\u7f16\u53f7=")).append(GameState.npcs[i].type).toString());
                GameState.npcs[i].sprite = GfxUtil.loadSprite("/sp/npc", (byte)GameState.npcs[i].type);
                GameState.npcs[i].setAction(GameState.npcs[i].savedDir);
                loadedSlots[i][1] = (byte)i;
                loadedSlots[i][0] = (byte)GameState.npcs[i].type;
            }

        for(int i = 0; i < loadedSlots.length; i++)
            loadedSlots[i] = null;

        // reuse an already loaded sprite for frames with the same npc id
        byte loadedFrames[][] = new byte[GameState.monsters.length][2];
        // An npc id seen in an earlier frame shares that frame's sprite instead of being loaded
        // again. A fresh table row is {0,0}, so a type of 0 matches unused rows.
        for(int i = 0; i < GameState.monsters.length; i++)
        {
            // Every row is scanned and the last matching row wins. For types {4, 4, 7} with no
            // sprites: monster 0 loads and fills row 0 with {4, 0}; monster 1 matches row 0 and
            // takes monster 0's sprite; monster 2 loads and fills row 2 with {7, 2}.
            for(int j = 0; j < loadedFrames.length; j++)
                if(GameState.monsters[i].type == loadedFrames[j][0])
                    GameState.monsters[i].sprite = GameState.monsters[loadedFrames[j][1]].sprite;

            if(GameState.monsters[i].sprite == null)
            {
                GameState.monsters[i].sprite = GfxUtil.loadSprite("/sp/npc", GameState.monsters[i].type);
                loadedFrames[i][1] = (byte)i;
                loadedFrames[i][0] = GameState.monsters[i].type;
            }
        }

        for(int i = 0; i < loadedFrames.length; i++)
            loadedFrames[i] = null;

        // Runs after all references are dropped, then restarts the map music and switches the
        // canvas to screen 6 in state 1.
        System.gc();
        GameCanvas.playMapMusic();
        GameCanvas.subState = 0;
        GameCanvas.screen = 6;
        GameCanvas.state = 1;
    }

    /**
     * Draws the scene and runs the screen-flash timer. The background is skipped on frames where
     * flashOn was left set by the previous frame.
     */
    private void drawBackground(Graphics g)
    {
        if(!flashOn && background != null)
            g.drawImage(background, 0, 0, 0);
        // The flashHit branch sets flashOn for one tick. This reset also clears flashHit on any
        // frame where flashing is not set.
        if(flashHit && flashTicks < 15)
        {
            flashTicks++;
            flashOn = true;
        } else
        if(!flashing)
        {
            flashTicks = 0;
            flashOn = false;
            flashHit = false;
        }
        // A flashing skill runs 15 ticks with flashOn cleared on ticks 5, 10 and 15, so the
        // background shows only on those frames. Then all flash flags reset.
        if(flashing && flashTicks < 15)
        {
            flashTicks++;
            flashOn = true;
            if(flashTicks % 5 == 0)
                flashOn = false;
            else
                flashOn = true;
        } else
        if(!flashing || flashTicks >= 15)
        {
            flashTicks = 0;
            flashOn = false;
            flashHit = false;
            flashing = false;
        }
        // During hero turns the monsters are drawn before the heroes, and during the enemy phase
        // after them, so the acting side appears on top.
        if(!enemyPhase)
        {
            for(int i = 0; i < monsters.length; i++)
                if(!monsters[i].isDefeated())
                    monsters[i].draw(g);

        }
        // The side frame is drawn at the left edge and again mirrored (transform 2) against the
        // right edge. It is left out on result screens.
        if(state != 7)
        {
            g.drawImage(images[1], 0, 0, 0);
            g.drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), 2, GameState.screenWidth - images[1].getWidth(), 0, 0);
        }
        g.setFont(GameState.font);
        for(int i = 0; i < heroes.length; i++)
            heroes[i].draw(g, 0, 0);

        if(enemyPhase)
        {
            for(int i = 0; i < monsters.length; i++)
                if(!monsters[i].isDefeated())
                    monsters[i].draw(g);

        }
    }

    /**
     * Returns the position in heroes of the hero with activeHeroId, or -1. Callers index heroes
     * with the result directly, so the id must belong to a hero.
     */
    private int findActiveIndex()
    {
        for(int i = 0; i < heroes.length; i++)
            if(heroes[i].id == activeHeroId)
                return i;

        return -1;
    }

    /**
     * Lists this hero's skills from y 97, 30 pixels apart, then redraws the selected one in a
     * second colour over its plain entry, and scrolls its description.
     */
    private void drawSkillMenu(Graphics g) {
        menuSprite.setAction(6);
        menuSprite.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2 + 110);
        menuSprite.paint(g);
        menuSprite.nextFrame();

        if (skillCounts[activeHeroId - 1] != 0) {
            skillInfo = GameState.skills.getSkill(activeHero.skillIds[skillIndex]);

            for (int index = 0; index < skillCounts[activeHeroId - 1]; index++) {
                g.setColor(255);
                GfxUtil.drawTextLowered(g, GameState.skills.getSkill(activeHero.skillIds[index]).name, GameState.screenWidth / 2, 97 + index * 30, 3);
            }

            g.setColor(16728128);
            GfxUtil.drawTextLowered(g, skillInfo.name, GameState.screenWidth / 2, 97 + skillIndex * 30, 3);
            GfxUtil.drawScrollingText(g, skillInfo.description, 4, 6, 4, 226, 22);
        }
    }

    private void drawItemMenu(Graphics g) {
        menuSprite.setAction(7);
        menuSprite.setPosition(GameState.screenWidth / 2, GameState.screenHeight / 2 + 110);
        menuSprite.paint(g);
        menuSprite.nextFrame();

        for (int slot = 0; slot < itemTotal; slot++) {
            // Cell slot sits in column slot % 4 and row slot / 4. Slot 5 has its icon at (101,
            // 114) and its count at (120, 124). The icon is chosen by the goods entry's slot
            // field.
            g.drawImage(GameCanvas.menu.itemIcons[GameState.goods.getGoods(itemIds[slot]).slot], 82 + slot % 4 * 19, 97 + slot / 4 * 17, 0);
            GfxUtil.drawNumber(g, itemCounts[slot], 101 + slot % 4 * 19, 107 + slot / 4 * 17, GameCanvas.numberImages[0], 6, 7, 24);

            if (slot == cursorPos) {
                g.setColor(13293896);
                GfxUtil.drawTextLowered(g, GameState.goods.getGoods(itemIds[slot]).name, 85, 170, 0);
                GfxUtil.drawScrollingText(g, GameState.goods.getGoods(itemIds[slot]).description, 4, 6, 4, 226, 22);
                // selectedSlot and canUseItem are set during drawing. handleKey relies on a paint
                // having run with the current cursor before confirm.
                selectedSlot = (byte) slot;
            }
        }

        if (cursorPos <= itemTotal - 1) {
            if (cursorPos < itemTotal) {
                // Only goods with an id below 9 can be used from this menu.
                if (GameState.goods.getGoods(itemIds[selectedSlot]).id < 9) {
                    canUseItem = true;
                } else {
                    canUseItem = false;
                }
            }
        } else {
            // The cursor is past the last real item, so confirm does nothing.
            canUseItem = false;
        }

        // The cursor colour follows a three-frame cycle: two frames in one colour, then one frame
        // in the other.
        if (cursorBlink < 2) {
            cursorBlink++;
            g.setColor(52187);
        } else {
            g.setColor(16728128);
            cursorBlink = 0;
        }

        for (int ring = 0; ring < 2; ring++) {
            // Two nested 15-pixel squares, the second one pixel larger on each side, give a
            // two-pixel frame around the cell.
            g.drawRect(84 + cursorPos % 4 * 19 - ring, 99 + cursorPos / 4 * 17 - ring, 15 + (ring << 1), 15 + (ring << 1));
        }
    }

    private void drawStatusPanel(Graphics g) {
        if (showStatus) {
            statusSprite.setPosition(0, GameState.screenHeight);
            statusSprite.paint(g);
            statusSprite.nextFrame();
            // images[2] is drawn anchored at its top-right corner, with a width in proportion to
            // the missing HP, so it covers that share of the bar. With maxHp 200, hp 150 and an
            // 80-pixel image, the width is 20. maxHp and maxMp must not be 0.
            g.drawRegion(images[2], 0, 0, (activeHero.maxHp - activeHero.hp) * images[2].getWidth() / activeHero.maxHp, images[2].getHeight(), 0, hpBarX + 27, hpBarY - 5, 24);
            g.drawRegion(images[2], 0, 0, (activeHero.maxMp - activeHero.mp) * images[2].getWidth() / activeHero.maxMp, images[2].getHeight(), 0, hpBarX + 27, hpBarY + 20, 24);
            // Shows current value, separator image and maximum for HP, then the same for MP 20
            // pixels lower.
            GfxUtil.drawNumber(g, activeHero.hp, statusX, statusY, GameCanvas.numberImages[0], 6, 7, 40);
            g.drawImage(uiImage, statusX, statusY, 0);
            GfxUtil.drawNumber(g, activeHero.maxHp, statusX + uiImage.getWidth(), statusY, GameCanvas.numberImages[0], 6, 7, 36);
            GfxUtil.drawNumber(g, activeHero.mp, statusX, hpBarY + 20, GameCanvas.numberImages[0], 6, 7, 40);
            g.drawImage(uiImage, statusX, hpBarY + 20, 0);
            GfxUtil.drawNumber(g, activeHero.maxMp, statusX + uiImage.getWidth(), hpBarY + 20, GameCanvas.numberImages[0], 6, 7, 36);
        }
    }

    private void drawUnitInfo(Graphics g, Actor target)
    {
        // Info panel above the actor, with current HP and maximum HP drawn over it.
        g.drawImage(images[4], target.x - 20, target.y - 60, 0);
        GfxUtil.drawNumber(g, target.hp, target.x - 20, target.y - 63, GameCanvas.numberImages[0], 6, 7, 36);
        GfxUtil.drawNumber(g, target.maxHp, target.x - 10, target.y - 55, GameCanvas.numberImages[0], 6, 7, 36);
    }

    private void drawTurnMarkers(Graphics g)
    {
        // Unconfirmed slots bob between 75 and 74 pixels above the target as animTick alternates.
        // Confirmed slots sit lower, 70 pixels above.
        for(int i = 0; i < preview.length; i++)
            if(chosen[i] == null)
            {
                if(animTick == 0)
                {
                    g.drawImage(images[5], preview[i].x - 10, preview[i].y - 75, 0);
                    drawUnitInfo(g, preview[i]);
                } else
                {
                    g.drawImage(images[5], preview[i].x - 10, preview[i].y - 74, 0);
                    drawUnitInfo(g, preview[i]);
                }
            } else
            {
                g.drawImage(images[5], preview[i].x - 10, preview[i].y - 70, 0);
                drawUnitInfo(g, preview[i]);
            }

        animTick++;
    }

    /**
     * The last step of each hero action. If the active hero has statusTurns left, healPhase plays
     * a status effect on them first. Either way the formations are restored and the caller's phase
     * moves on by one.
     */
    private void updateAttackResult(Graphics g)
    {
        if(activeHero.statusTurns > 0)
        {
            switch(healPhase)
            {
            case 0:
                // A hero at 0 HP is lifted to 1 before the status effect plays.
                if(activeHero.hp > 0)
                    activeHero.hp = activeHero.hp;
                else
                    activeHero.hp = 1;
                healPhase = 1;
                return;

            case 1:
                EffectManager.getInstance().draw(g, activeHeroId, 2, activeHero.x, activeHero.y);
                EffectManager.getInstance().sprite.nextFrame();
                GfxUtil.drawFlashImage(g, effectFrames[3], activeHero.x, activeHero.y - 40, System.currentTimeMillis());
                // The effect runs until EffectManager finishes and no number is floating. Then a
                // zero-value number is queued; zero values are never drawn, so the number batch
                // ends on the next paint.
                if(!effectActive && EffectManager.getInstance().isDone())
                {
                    healPhase = 2;
                    effectX[0] = activeHero.x;
                    effectY[0] = activeHero.y;
                    effectValue[0] = 0;
                    effectType[0] = 1;
                    effectCount = 1;
                    setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
                }
                return;

            case 2:
                if(!effectActive)
                    healPhase = 3;
                return;

            // Formations are restored, one statusTurn is used up, and the caller's phase moves on.
            case 3:
                for(int i = 0; i < heroes.length; i++)
                {
                    Position p = getFormationPosition(heroes.length, i);
                    heroes[i].setPosition(p.x, p.y);
                    heroes[i].playStatusAnim();
                }

                activeHero.statusTurns--;
                healPhase = 0;
                phase++;
                break;
            }
            return;
        }
        // Without status turns, formations are restored and the phase moves on in the same call.
        for(int i = 0; i < heroes.length; i++)
        {
            Position p = getFormationPosition(heroes.length, i);
            heroes[i].setPosition(p.x, p.y);
            heroes[i].playStatusAnim();
        }

        phase++;
    }

    /**
     * Runs the damage-number step of an enemy attack. It starts the number, resets both
     * formations, waits until the number is gone, then moves the caller's phase on.
     * animateEnemyAttack applies the damage afterwards.
     */
    private void updateEnemyTurn(Actor target, int hitDamage)
    {
        switch(attackPhase)
        {
        case 0:
            System.out.println("c1");
            effectCount = 1;
            // Starts the number batch whose slot 0 the caller filled just before.
            setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
            // retaliate is set after a hero's plain attack and cleared by an enemy attack. Only
            // with it set does a blow of at least chosen[0]'s HP mark a death effect and set that
            // HP to 0 here.
            if(retaliate && chosen[0].hp <= hitDamage)
            {
                effectPosX[0] = chosen[0].x;
                effectPosY[0] = chosen[0].y;
                setEffectPositions(effectPosX, effectPosY);
                setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
                chosen[0].hp = 0;
            }
            attackPhase = 1;
            return;

        case 1:
            System.out.println("c2");
            for(int i = 0; i < monsters.length; i++)
            {
                Position p = getMonsterFormationPosition(monsters.length, i);
                monsters[i].setPosition(p.x, p.y);
                monsters[i].battleSprite.setAction(0);
            }

            for(int i = 0; i < heroes.length; i++)
            {
                Position p = getFormationPosition(heroes.length, i);
                heroes[i].battleSprite.setPosition(p.x, p.y);
                heroes[i].playStatusAnim();
            }

            // Monsters go back to formation and idle, and heroes back to their slots.
            attackPhase = 2;
            return;

        case 2:
            if(!effectActive)
            {
                System.out.println("c3");
                hitDone = false;
                attackPhase = 0;
                phase++;
            }
            break;
        }
    }

    /**
     * Item use runs through phases. It waits for the hero pose, plays the effect on each target,
     * applies the item by category, waits for the numbers, uses up the item, runs
     * updateAttackResult and ends the turn.
     */
    private void animatePartyHeal(Graphics g)
    {
        switch(phase)
        {
        case 0:
            // The number position for slot 0 is set up front. Categories that target a single ally
            // rely on it, while group categories set a position for each target in phase 3.
            effectX[0] = chosen[0].x + 5;
            effectY[0] = chosen[0].y - 60;
            activeHero.battleSprite.setAction(0);
            phase = 1;
            return;

        case 1:
            if(activeHero.battleSprite.isDone())
            {
                phase = 2;
                return;
            }
            break;

        case 2:
            activeHero.playStatusAnim();
            // EffectManager effect 1 of set 2 is drawn at each target, and its sprite advances
            // once per paint until it ends.
            for(int i = 0; i < chosen.length; i++)
                EffectManager.getInstance().draw(g, 2, 1, chosen[i].x, chosen[i].y);

            EffectManager.getInstance().sprite.nextFrame();
            if(EffectManager.getInstance().isDone())
            {
                phase = 3;
                return;
            }
            break;

        case 3:
            // The category picks the stat and the formula. The value is clamped so HP or MP never
            // goes above the maximum. HP numbers use numberImages[2] and MP numbers use
            // numberImages[3].
            switch(selectedItem.category)
            {
            case 1:
                for(int i = 0; i < chosen.length; i++)
                {
                    GfxUtil.drawTextLowered(g, "+HP", chosen[i].x - 15, chosen[i].y - 60, 0);
                    // A percentage of maximum HP: requiredLevel 30 on a 200 HP hero restores 60.
                    effectValue[i] = selectedItem.requiredLevel * chosen[i].maxHp / 100;
                    effectType[i] = 2;
                    effectCount = chosen.length;
                    if(chosen[i].hp + effectValue[i] <= chosen[i].maxHp)
                        chosen[i].hp += effectValue[i];
                    else
                        chosen[i].hp = chosen[i].maxHp;
                }

                setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
                break;

            case 2:
                for(int i = 0; i < chosen.length; i++)
                {
                    effectX[i] = chosen[i].x;
                    effectY[i] = chosen[i].y - 20;
                    GfxUtil.drawTextLowered(g, "+HP", chosen[i].x - 15, chosen[i].y - 60, 0);
                    // A flat amount of HP equal to requiredLevel, for each target in the group.
                    effectValue[i] = selectedItem.requiredLevel;
                    effectType[i] = 2;
                    effectCount = chosen.length;
                    if(chosen[i].hp + effectValue[i] <= chosen[i].maxHp)
                        chosen[i].hp += effectValue[i];
                    else
                        chosen[i].hp = chosen[i].maxHp;
                }

                setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
                break;

            case 3:
                for(int i = 0; i < chosen.length; i++)
                {
                    GfxUtil.drawTextLowered(g, "+MP", chosen[i].x - 15, chosen[i].y - 60, 0);
                    // A flat amount of MP taken from maxOwned.
                    effectValue[i] = selectedItem.maxOwned;
                    effectType[i] = 2;
                    effectCount = chosen.length;
                    if(chosen[i].mp + effectValue[i] <= chosen[i].maxMp)
                        chosen[i].mp += effectValue[i];
                    else
                        chosen[i].mp = chosen[i].maxMp;
                }

                setEffectData(GameCanvas.numberImages[3], effectValue, effectX, effectY, effectType);
                break;

            case 4:
                for(int i = 0; i < chosen.length; i++)
                {
                    effectX[i] = chosen[i].x;
                    effectY[i] = chosen[i].y - 20;
                    GfxUtil.drawTextLowered(g, "+MP", chosen[i].x - 15, chosen[i].y - 60, 0);
                    effectValue[i] = selectedItem.maxOwned;
                    effectType[i] = 2;
                    effectCount = chosen.length;
                    if(chosen[i].mp + effectValue[i] <= chosen[i].maxMp)
                        chosen[i].mp += effectValue[i];
                    else
                        chosen[i].mp = chosen[i].maxMp;
                }

                setEffectData(GameCanvas.numberImages[3], effectValue, effectX, effectY, effectType);
                break;

            case 9:
                for(int i = 0; i < chosen.length; i++)
                {
                    GfxUtil.drawTextLowered(g, "+HP", chosen[i].x - 15, chosen[i].y - 60, 0);
                    effectValue[i] = selectedItem.requiredLevel;
                    effectType[i] = 2;
                    effectCount = chosen.length;
                    if(chosen[i].hp + effectValue[i] <= chosen[i].maxHp)
                        chosen[i].hp += effectValue[i];
                    else
                        chosen[i].hp = chosen[i].maxHp;
                }

                setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
                break;

            case 10:
                for(int i = 0; i < chosen.length; i++)
                {
                    GfxUtil.drawTextLowered(g, "+MP", chosen[i].x - 15, chosen[i].y - 60, 0);
                    // A percentage of maximum MP: maxOwned 20 on a 150 MP hero restores 30.
                    effectValue[i] = selectedItem.maxOwned * chosen[i].maxMp / 100;
                    effectType[i] = 2;
                    effectCount = chosen.length;
                    if(chosen[i].mp + effectValue[i] <= chosen[i].maxMp)
                        chosen[i].mp += effectValue[i];
                    else
                        chosen[i].mp = chosen[i].maxMp;
                }

                setEffectData(GameCanvas.numberImages[3], effectValue, effectX, effectY, effectType);
                break;
            }
            phase = 4;
            return;

        case 4:
            if(!effectActive)
            {
                // The item is taken from the first layer's inventory only after the numbers
                // finish, and the grid is rebuilt for the next visit.
                GameState.layers[0].inventory.consume(selectedItem.id);
                buildItemList();
                phase = 5;
                return;
            }
            break;

        case 5:
            updateAttackResult(g);
            return;

        // Ends the hero's turn. No battle-end check happens here. The enemy phase starts when no
        // ready hero is left; otherwise hero picking resumes.
        case 6:
            activeHero.dirty = true;
            animTick = 0;
            skillIndex = 0;
            menuIndex = 0;
            turnCounter++;
            heroIndex = 0;
            targetIndex = 0;
            phase = 0;
            if(getReadyHeroes().length == 0)
            {
                enemyPhase = true;
                state = 5;
                return;
            }
            state = 2;
            break;
        }
    }

    /**
     * Skill casting runs through phases. It clears expired bonuses, plays the hero's cast with the
     * strike effect, triggers the screen effect, plays the skill effect on the targets, applies
     * the result by skill type, waits for the numbers, runs updateAttackResult and ends the turn.
     */
    private void animateSkillCast(Graphics g)
    {
        switch(phase)
        {
        case 0:
            clearExpiredBonuses();
            activeHero.setPosition(activeHero.x, activeHero.y);
            phase = 1;
            return;

        case 1:
            activeHero.battleSprite.setAction(5);
            strikeEffect.setAction(0);
            strikeEffect.setFrame(0);
            strikeEffect.setPosition(activeHero.x + 10, activeHero.y);
            phase = 2;
            return;

        case 2:
            // The strike effect plays to the end before the hero's cast pose is checked.
            if(!strikeEffect.isDone())
            {
                strikeEffect.paint(g);
                strikeEffect.nextFrame();
                return;
            }
            if(activeHero.battleSprite.isDone())
            {
                // The skill's screenEffect picks the screen effect: 1 starts a 20-tick shake from
                // amount 10, 2 starts the blinking flash, and 3 sets flashHit.
                if(selectedSkill.screenEffect == 1)
                {
                    shakeTick = 0;
                    shakeMax = 20;
                    shakeAmount = 10;
                    shakeStep = 3;
                } else
                if(selectedSkill.screenEffect == 2)
                    flashing = true;
                else
                if(selectedSkill.screenEffect == 3)
                    flashHit = true;
                activeHero.battleSprite.setFrame(0);
                activeHero.battleSprite.setAction(0);
                skillEffect.setAction(0);
                skillEffect.setFrame(0);
                phase = 3;
                return;
            }
            break;

        case 3:
            for(int i = 0; i < chosen.length; i++)
            {
                EffectManager.getInstance().draw(g, activeHero.id, selectedSkill.effectId, chosen[i].x, chosen[i].y);
                // Skills of type 4 and above act on allies, so their targets stay idle. Lower
                // types play the target's hurt action 2.
                if(selectedSkill.type >= 4)
                    chosen[i].battleSprite.setAction(0);
                else
                    chosen[i].battleSprite.setAction(2);
            }

            EffectManager.getInstance().sprite.nextFrame();
            for(int i = 0; i < chosen.length; i++)
            {
                skillEffect.paint(g, chosen[i].x + 5, chosen[i].y - 30);
                // nextFrame runs once per target, so with three targets skillEffect advances three
                // frames per paint.
                skillEffect.nextFrame();
            }

            if(EffectManager.getInstance().isDone())
            {
                phase = 4;
                return;
            }
            break;

        case 4:
            // The base damage is a fresh roll plus the skill's power.
            baseAtk = activeHero.rollDamage() + selectedSkill.power;
            for(int i = 0; i < chosen.length; i++)
                chosen[i].battleSprite.setAction(0);

            effectCount = chosen.length;
            for(int i = 0; i < chosen.length; i++)
            {
                effectX[i] = chosen[i].x;
                effectY[i] = chosen[i].y - 20;
                if(selectedSkill.type == 5)
                {
                    // Revive: slot 0 is set to power percent of its maximum HP. Power 50 on a 300
                    // HP hero gives 150. It runs on each pass of the loop but only touches the
                    // first target.
                    chosen[0].hp = (chosen[0].maxHp * selectedSkill.power) / 100;
                    damageValue = (chosen[0].maxHp * selectedSkill.power) / 100;
                    effectValue[0] = damageValue;
                    effectType[0] = 2;
                    setEffectData(GameCanvas.numberImages[3], effectValue, effectX, effectY, effectType);
                } else
                if(selectedSkill.type == 6)
                {
                    // Group heal: each target gains power percent of its maximum HP, capped at the
                    // maximum.
                    if(chosen[i].hp + (selectedSkill.power * chosen[i].maxHp) / 100 < chosen[i].maxHp)
                        chosen[i].hp += (selectedSkill.power * chosen[i].maxHp) / 100;
                    else
                        chosen[i].hp = chosen[i].maxHp;
                    effectValue[i] = (chosen[i].maxHp * selectedSkill.power) / 100;
                    effectType[i] = 1;
                    setEffectData(GameCanvas.numberImages[3], effectValue, effectX, effectY, effectType);
                } else
                if(selectedSkill.type == 4)
                {
                    if(chosen[0].hp + (selectedSkill.power * chosen[0].maxHp) / 100 < chosen[0].maxHp)
                        chosen[0].hp += (selectedSkill.power * chosen[0].maxHp) / 100;
                    else
                        chosen[0].hp = chosen[0].maxHp;
                    effectValue[0] = (selectedSkill.power * chosen[0].maxHp) / 100;
                    effectType[0] = 1;
                    setEffectData(GameCanvas.numberImages[3], effectValue, effectX, effectY, effectType);
                } else
                if(selectedSkill.type == 7)
                {
                    // Types 7 to 10 set a three-turn counter on the target, while the bonus values
                    // are shared fields for the whole party. They fill effectValue[0] but do not
                    // call setEffectData, so no new number starts for them.
                    chosen[i].atkTurns = 3;
                    atkBonus = selectedSkill.power;
                    effectValue[0] = atkBonus;
                    effectType[0] = 1;
                } else
                if(selectedSkill.type == 8)
                {
                    chosen[i].boostTurns = 3;
                    // The type 8 bonus damage is power percent of the target's average damage.
                    // Power 20 with min 10 and max 30 gives 20 × 40 / 2 / 100 = 4.
                    bonusDamage = selectedSkill.power * (chosen[i].minDamage + chosen[i].maxDamage) / 2 / 100;
                    evadeBonus = selectedSkill.power;
                    atkBonus = selectedSkill.power;
                    guardBonus = selectedSkill.power;
                    effectValue[0] = selectedSkill.power;
                    effectType[0] = 1;
                } else
                if(selectedSkill.type == 9)
                {
                    chosen[i].evadeTurns = 3;
                    evadeBonus = selectedSkill.power;
                    effectValue[0] = evadeBonus;
                    effectType[0] = 1;
                } else
                if(selectedSkill.type == 10)
                {
                    chosen[i].guardTurns = 3;
                    guardBonus = selectedSkill.power;
                    effectValue[0] = guardBonus;
                    effectType[0] = 1;
                } else
                if(GfxUtil.rollChance(activeHero.defense + evadeBonus))
                {
                    // critical hit: doubled damage
                    flashHit = true;
                    // Damage is (attack + bonus) times (100 - defence + skillPoints + guard) / 100,
                    // halved to /50 on a critical. Attack 50 with modifier 90 gives 45, or 90 on a
                    // critical.
                    damageValue = ((baseAtk + bonusDamage) * (100 - chosen[i].defense + activeHero.skillPoints + guardBonus)) / 50;
                    GfxUtil.drawFlashImage(g, effectFrames[0], activeHero.x - 10, activeHero.y - 70, System.currentTimeMillis());
                } else
                {
                    // The normal hit uses /100. Attack 50 against a modifier of 90 gives 45.
                    damageValue = ((baseAtk + bonusDamage) * (100 - chosen[i].defense + activeHero.skillPoints + guardBonus)) / 100;
                }
                // Damage is applied only for types 0 to 3. HP is floored at 0, and a fallen
                // target's position is added to the death-effect list.
                if(selectedSkill.type < 4)
                {
                    if(chosen[i].hp > damageValue)
                    {
                        chosen[i].hp -= damageValue;
                    } else
                    {
                        chosen[i].hp = 0;
                        effectPosX[i] = chosen[i].x;
                        effectPosY[i] = chosen[i].y;
                    }
                    setEffectPositions(effectPosX, effectPosY);
                    effectValue[i] = damageValue;
                    effectType[i] = 0;
                    setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
                }
            }

            // MP is paid after the effects are applied. Its availability was checked when the
            // skill was confirmed.
            activeHero.mp -= selectedSkill.cost;
            phase = 5;
            return;

        case 5:
            if(!effectActive)
            {
                phase = 6;
                return;
            }
            break;

        case 6:
            if(!effectActive)
            {
                updateAttackResult(g);
                return;
            }
            break;

        // A one-frame pause before the turn ends.
        case 7:
            phase = 8;
            return;

        case 8:
            activeHero.dirty = true;
            animTick = 0;
            skillIndex = 0;
            skillIndex = 0;
            menuIndex = 0;
            turnCounter++;
            heroIndex = 0;
            targetIndex = 0;
            phase = 0;
            // If checkBattleEnd reports an end, it has already set state 7 itself. Otherwise the
            // turn passes to the next ready hero or to the enemy phase.
            if(!checkBattleEnd())
            {
                if(getReadyHeroes().length == 0)
                {
                    enemyPhase = true;
                    state = 5;
                    return;
                }
                state = 2;
            }
            break;
        }
    }

    // floating damage numbers
    private void updateFloatingNumbers(Graphics g)
    {
        // Moves and draws up to effectCount numbers. A value of 0 marks a finished or empty slot,
        // so a true 0 never shows. Once every slot is 0 the batch resets and effectActive clears,
        // which is the signal the action phases wait for.
        if(effectActive)
        {
            for(int i = 0; i < effectCount; i++)
                if(effectValue[i] != 0)
                    pendingCount++;

            boolean finished;
            if(pendingCount > 0)
            {
                pendingCount = 0;
                finished = false;
            } else
            {
                finished = true;
            }
            if(!finished)
            {
                for(int i = 0; i < effectCount; i++)
                {
                    if(effectValue[i] != 0)
                        GfxUtil.drawNumber(g, effectValue[i], effectX[i], effectY[i], effectImage, 13, 13, 20);
                    // Type 0 (hero damage to enemies) drifts left 3 pixels per step, and type 1
                    // (damage to heroes and skill heals) drifts right. Both follow effectDy. A
                    // type 0 number at (100, 80) ends at (67, 65).
                    if(effectType[i] == 0)
                    {
                        effectMaxStep = 10;
                        effectX[i] -= effectDx[effectStep[i]];
                        effectY[i] += effectDy[effectStep[i]];
                        if(effectStep[i] < effectMaxStep)
                            effectStep[i]++;
                        else
                            effectValue[i] = 0;
                    } else
                    if(effectType[i] == 1)
                    {
                        effectMaxStep = 10;
                        effectX[i] += effectDx[effectStep[i]];
                        effectY[i] += effectDy[effectStep[i]];
                        if(effectStep[i] < effectMaxStep)
                            effectStep[i]++;
                        else
                            effectValue[i] = 0;
                    } else
                    {
                        effectMaxStep = 10;
                        // Other types (item and revive amounts) rise 2 pixels per frame for 11
                        // frames.
                        effectY[i] -= 2;
                        if(effectStep[i] < effectMaxStep)
                            effectStep[i]++;
                        else
                            effectValue[i] = 0;
                    }
                }

                return;
            }
            // All five slots move off screen and restart at step 0, ready for the next batch.
            for(int i = 0; i < 5; i++)
            {
                effectX[i] = -10;
                effectY[i] = -10;
                effectStep[i] = 0;
            }

            effectCount = 0;
            effectActive = false;
        }
    }

    /**
     * Stores array references, not copies. Callers keep writing into the same effectX, effectY,
     * effectValue and effectType arrays, and effectCount must be set to the number of slots in
     * use.
     */
    private void setEffectData(Image image, int[] values, int[] xCoords, int[] yCoords, int[] types)
    {
        effectImage = image;
        effectValue = values;
        effectX = xCoords;
        effectY = yCoords;
        effectActive = true;
        effectType = types;
    }

    /**
     * The bonus fields belong to the whole party and are checked against the active hero's
     * counters. If all four counters have run out, every bonus clears. Otherwise only the first
     * expired one among evade, guard and attack clears on this call.
     */
    private void clearExpiredBonuses()
    {
        if(activeHero.boostTurns <= 0 && activeHero.evadeTurns <= 0 && activeHero.guardTurns <= 0 && activeHero.atkTurns <= 0)
        {
            bonusDamage = 0;
            evadeBonus = 0;
            atkBonus = 0;
            guardBonus = 0;
            return;
        }
        if(activeHero.evadeTurns <= 0)
        {
            evadeBonus = 0;
            return;
        }
        if(activeHero.guardTurns <= 0)
        {
            guardBonus = 0;
            return;
        }
        if(activeHero.atkTurns <= 0)
            atkBonus = 0;
    }

    /**
     * A plain attack runs through phases. The hero moves to the target and strikes, damage is
     * rolled, the number floats, HP is applied, and the turn ends with formations restored.
     */
    private void animateNormalAttack(Graphics g)
    {
        switch(phase)
        {
        case 0:
            clearExpiredBonuses();
            activeHero.battleSprite.setAction(0);
            damage = 0;
            // The number position is set only when no earlier number is still floating, so a
            // running batch keeps its coordinates.
            if(!effectActive)
            {
                effectX[0] = chosen[0].x - 20;
                effectY[0] = chosen[0].y - 20;
            }
            phase = 1;
            return;

        case 1:
            phase = 2;
            return;

        case 2:
            // The hero's sprite stands beside the target, offset by GameState.heroAttackOffset.
            // The hero's fields keep their formation values, so phase 8 can put it back.
            activeHero.battleSprite.setPosition(chosen[0].x + GameState.heroAttackOffset, chosen[0].y);
            activeHero.battleSprite.setAction(3);
            strikeEffect.setAction(0);
            strikeEffect.setFrame(0);
            strikeEffect.setPosition(activeHero.x + 10, activeHero.y);
            chosen[0].battleSprite.setAction(2);
            // Damage is (100 - defence + skillPoints + guard) times (attack + bonus) / 100. A critical
            // adds (resist - 100)%, so a resist of 150 adds half.
            damage = (100 - chosen[0].defense + activeHero.skillPoints + guardBonus) * (activeHero.rollDamage() + bonusDamage) / 100;
            // The critical chance is the hero's defense plus evadeBonus, as a percentage passed to
            // rollChance.
            if(GfxUtil.rollChance(activeHero.defense + evadeBonus))
            {
                flashHit = true;
                // With 45 damage and resist 150, the critical adds 45 × 50 / 100 = 22, for 67.
                damage += damage * (activeHero.resist - 100) / 100;
            }
            skillEffect.setAction(0);
            skillEffect.setFrame(0);
            skillEffect.setPosition(chosen[0].x + 5, chosen[0].y - 30);
            phase = 3;
            return;

        case 3:
            // The strike plays fully first. The hit effect then runs until the hero's attack pose
            // ends.
            if(!strikeEffect.isDone())
            {
                strikeEffect.paint(g);
                strikeEffect.nextFrame();
                return;
            }
            skillEffect.paint(g);
            skillEffect.nextFrame();
            if(activeHero.battleSprite.isDone())
            {
                phase = 4;
                effectX[0] = chosen[0].x - 20;
                effectY[0] = chosen[0].y - 20;
                effectValue[0] = damage;
                effectType[0] = 0;
                effectCount = 1;
                setEffectData(GameCanvas.numberImages[2], effectValue, effectX, effectY, effectType);
                activeHero.battleSprite.setAction(0);
                chosen[0].battleSprite.setAction(0);
                // retaliate marks the hit as coming from a hero, which updateEnemyTurn checks.
                retaliate = true;
                return;
            }
            break;

        case 4:
            if(!effectActive)
            {
                // HP drops only after the number finishes. HP is floored at 0 and the fallen
                // target is marked for the death effect.
                if(chosen[0].hp > damage)
                {
                    chosen[0].hp -= damage;
                } else
                {
                    chosen[0].hp = 0;
                    effectPosX[0] = chosen[0].x;
                    effectPosY[0] = chosen[0].y;
                    setEffectPositions(effectPosX, effectPosY);
                }
                damage = 0;
                phase = 8;
                return;
            }
            break;

        case 5:
            updateEnemyTurn(chosen[0], damage);
            return;

        case 6:
            if(!effectActive)
            {
                if(chosen[0].hp > damage)
                {
                    chosen[0].hp -= damage;
                } else
                {
                    chosen[0].hp = 0;
                    effectPosX[0] = chosen[0].x;
                    effectPosY[0] = chosen[0].y;
                    setEffectPositions(effectPosX, effectPosY);
                }
                phase = 7;
                return;
            }
            break;

        case 7:
            updateAttackResult(g);
            return;

        case 8:
            // Both sides go back to formation and idle. The hero is marked as having acted before
            // the end check.
            for(int i = 0; i < heroes.length; i++)
            {
                Position p = getFormationPosition(heroes.length, i);
                heroes[i].setPosition(p.x, p.y);
                heroes[i].playStatusAnim();
            }

            for(int i = 0; i < monsters.length; i++)
            {
                Position p = getMonsterFormationPosition(monsters.length, i);
                monsters[i].setPosition(p.x, p.y);
                monsters[i].battleSprite.setAction(0);
            }

            activeHero.dirty = true;
            animTick = 0;
            turnCounter++;
            heroIndex = 0;
            skillIndex = 0;
            menuIndex = 0;
            phase = 0;
            if(!checkBattleEnd())
            {
                if(getReadyHeroes().length == 0)
                {
                    enemyPhase = true;
                    setState((byte)5);
                    return;
                }
                setState((byte)2);
                return;
            }
            // Battle over: checkBattleEnd has set up the result, and state 7 shows it.
            state = 7;
            break;
        }
    }

    private void updateEnemyAttack(Graphics g)
    {
        // The enemy phase runs through the living monsters one at a time. It ends when the list is
        // done or every hero is down; the heroes are counted afresh, as the last hit may have felled
        // the last one.
        if(attackerIndex < aliveMonsters.length && getAliveHeroes().length > 0)
        {
            // A monster with reviveTicks plays effect 1 of set 3 and flash frame 1. When that
            // ends, one tick is used up and the next monster starts with a fresh roll.
            if(aliveMonsters[attackerIndex].reviveTicks > 0)
            {
                // the monster loses its turn
                EffectManager.getInstance().draw(g, 3, 1, aliveMonsters[attackerIndex].x, aliveMonsters[attackerIndex].y);
                EffectManager.getInstance().sprite.nextFrame();
                GfxUtil.drawFlashImage(g, effectFrames[1], aliveMonsters[attackerIndex].x, aliveMonsters[attackerIndex].y - 40, System.currentTimeMillis());
                if(EffectManager.getInstance().isDone())
                {
                    aliveMonsters[attackerIndex].reviveTicks--;
                    needRoll = true;
                    animTick = 0;
                    heroIndex = 0;
                    targetIndex = 0;
                    phase = 0;
                    attackerIndex++;
                    return;
                }
            } else
            {
                // The attack kind is chosen once per monster. A skill needs the roll under
                // skillChance and a sprite with more than five actions. Both kinds animate through
                // animateEnemyAttack.
                if(!normalAttack && !skillAttack)
                {
                    Monster2 attacker = aliveMonsters[attackerIndex];
                    if(GfxUtil.randomInt(100) < attacker.skillChance && attacker.battleSprite.getActionCount() > 5)
                        skillAttack = true;
                    else
                        normalAttack = true;
                }
                if(skillAttack)
                    animateEnemyAttack(g);
                if(normalAttack)
                {
                    animateEnemyAttack(g);
                    return;
                }
            }
        } else
        {
            // The enemy phase is over. If the battle goes on, each hero's buff counters drop by
            // one and a new round of hero turns starts.
            if(!checkBattleEnd())
            {
                for(int i = 0; i < heroes.length; i++)
                {
                    if(heroes[i].evadeTurns > 0)
                        heroes[i].evadeTurns--;
                    if(heroes[i].atkTurns > 0)
                        heroes[i].atkTurns--;
                    if(heroes[i].guardTurns > 0)
                        heroes[i].guardTurns--;
                    if(heroes[i].boostTurns > 0)
                        heroes[i].boostTurns--;
                }

                enemyPhase = false;
                attackerIndex = 0;
                roundCount++;
                setState((byte)2);
                // The acted flags must be cleared before getReadyHeroes runs. Otherwise it would
                // find no ready hero and switch straight back to the enemy phase.
                for(int i = 0; i < aliveHeroes.length; i++)
                    aliveHeroes[i].dirty = false;

                getReadyHeroes();
                // Defending (boosted) lasts only through the enemy phase that follows it.
                for(int i = 0; i < heroes.length; i++)
                    heroes[i].boosted = false;

                return;
            }
            // All heroes fell, or all monsters fell during the phase, and checkBattleEnd has set
            // up the result.
            state = 7;
        }
    }

    /**
     * One monster's attack. It rolls a target and damage once, moves beside the hero and strikes,
     * rolls hit and critical, floats the number through updateEnemyTurn, applies the damage, then
     * moves attackerIndex on.
     */
    private void animateEnemyAttack(Graphics g)
    {
        if(needRoll)
        {
            // Refreshes aliveHeroes so that heroTarget indexes the same list used below.
            heroTarget = GfxUtil.randomInt(getAliveHeroes().length);
            if(heroTarget < aliveHeroes.length)
            {
                // Damage is the monster's roll reduced by the hero's effective speed percent. A
                // hero with attack or boost turns also subtracts atkBonus. A roll of 40 against
                // speed 25 gives 30, or 24 with atkBonus 15.
                if(aliveHeroes[heroTarget].atkTurns <= 0 && aliveHeroes[heroTarget].boostTurns <= 0)
                    damage = getAliveMonsters()[attackerIndex].rollDamage() * (100 - aliveHeroes[heroTarget].getEffectiveSpeed()) / 100;
                else
                    damage = getAliveMonsters()[attackerIndex].rollDamage() * (100 - aliveHeroes[heroTarget].getEffectiveSpeed() - atkBonus) / 100;
            } else
            {
                damage = 0;
            }
            // The rolled damage is at least 1. Only a miss in phase 3 brings it to 0.
            if(damage <= 0)
                damage = 1;
            needRoll = false;
        }
        switch(phase)
        {
        case 0:
            aliveMonsters[attackerIndex].attack(3);
            // The monster stands beside the target, offset by GameState.enemyAttackOffset, while
            // the target plays its hurt action.
            aliveMonsters[attackerIndex].setPosition(aliveHeroes[heroTarget].x - GameState.enemyAttackOffset, aliveHeroes[heroTarget].y);
            aliveHeroes[heroTarget].battleSprite.setAction(2);
            skillEffect.setAction(0);
            skillEffect.setFrame(0);
            skillEffect.setPosition(aliveHeroes[heroTarget].x + 5, aliveHeroes[heroTarget].y - 30);
            phase = 1;
            return;

        case 1:
            skillEffect.paint(g);
            skillEffect.nextFrame();
            if(aliveMonsters[attackerIndex].battleSprite.isDone())
            {
                // The sprite goes back to the monster's stored position once the attack pose ends.
                aliveMonsters[attackerIndex].battleSprite.setPosition(aliveMonsters[attackerIndex].x, aliveMonsters[attackerIndex].y);
                phase = 2;
                return;
            }
            break;

        case 2:
            aliveMonsters[attackerIndex].attack(0);
            phase = 3;
            return;

        case 3:
            g.setColor(255, 0, 0);
            // 90% hit chance, 5% of hits are critical
            int hitRoll = GfxUtil.randomInt(100);
            if(hitRoll > -1 && hitRoll < 90)
            {
                int critRoll = GfxUtil.randomInt(100);
                if(critRoll > -1 && critRoll < 5)
                {
                    GfxUtil.drawFlashImage(g, effectFrames[0], getAliveHeroes()[heroTarget].x - 15, getAliveHeroes()[heroTarget].y - 40, System.currentTimeMillis());
                    // A critical doubles the damage.
                    damage <<= 1;
                }
            } else
            {
                // A miss floats no number, since zero values are not drawn, and the hero plays its
                // status animation.
                damage = 0;
                GfxUtil.drawFlashImage(g, effectFrames[6], getAliveHeroes()[heroTarget].x - 15, getAliveHeroes()[heroTarget].y - 40, System.currentTimeMillis());
                aliveHeroes[heroTarget].playStatusAnim();
            }
            effectX[0] = aliveHeroes[heroTarget].x;
            effectY[0] = aliveHeroes[heroTarget].y - 20;
            effectValue[0] = damage;
            // Type 1 makes the number drift right. setEffectData is not called here;
            // updateEnemyTurn starts the number in phase 5.
            effectType[0] = 1;
            effectCount = 1;
            retaliate = false;
            phase = 4;
            return;

        case 4:
            aliveMonsters[attackerIndex].setPosition(aliveMonsters[attackerIndex].x, aliveMonsters[attackerIndex].y);
            phase = 5;
            return;

        case 5:
            updateEnemyTurn(getAliveHeroes()[heroTarget], damage);
            return;

        case 6:
            // A surviving hero plays its status animation. A fallen one plays action 8 with HP set
            // to 0, so isDead can drop it from the living list.
            if(aliveHeroes[heroTarget].hp > damage)
            {
                aliveHeroes[heroTarget].hp -= damage;
                aliveHeroes[heroTarget].playStatusAnim();
            } else
            {
                aliveHeroes[heroTarget].battleSprite.setAction(8);
                aliveHeroes[heroTarget].hp = 0;
            }
            phase = 8;
            return;

        case 7:
            return;

        // The next monster starts with a fresh roll and fresh cursors. phase is shared with the
        // hero animations, so it must return to 0.
        case 8:
            pendingSkill = false;
            normalAttack = false;
            needRoll = true;
            animTick = 0;
            heroTarget = 0;
            heroIndex = 0;
            targetIndex = 0;
            phase = 0;
            attackerIndex++;
            break;
        }
    }

    /**
     * Callers pass the same effectPosX and effectPosY arrays after writing a fallen actor's
     * position, so positions build up. All marked positions share one effect that restarts at
     * frame 0.
     */
    private void setEffectPositions(int[] xs, int[] ys)
    {
        effectPosX = xs;
        effectPosY = ys;
        hitEffect.setAction(0);
        hitEffect.setFrame(0);
        effectsShown = true;
    }

    // death effect at the marked positions
    private void drawEffects(Graphics g)
    {
        // When the frame index reaches frameCount + 1, the effect is over, and every position is
        // cleared to 0.
        if(hitEffect.getFrame() == hitEffect.frameCount + 1)
        {
            effectsShown = false;
            for(int i = 0; i < effectPosX.length; i++)
            {
                effectPosX[i] = 0;
                effectPosY[i] = 0;
            }

        }
        if(effectsShown)
        {
            // A position with x or y equal to 0 counts as empty. Each marked spot is drawn with
            // the same frame, and the frame advances once per paint.
            for(int i = 0; i < effectPosX.length; i++)
                if(effectPosX[i] != 0 && effectPosY[i] != 0)
                {
                    hitEffect.setPosition(effectPosX[i], effectPosY[i]);
                    hitEffect.paint(g);
                }

            hitEffect.nextFrame();
        }
    }

    /**
     * Checks every monster, including defeated ones, for the special flag.
     */
    private boolean hasSpecialMonster()
    {
        for(int i = 0; i < monsters.length; i++)
            if(monsters[i].special)
                return true;

        return false;
    }

    /**
     * Defeat is checked before victory, so if both sides are down the result is a defeat. Either
     * outcome clears boosted, sets state 7 and plays battle music 0 or 1.
     */
    private boolean checkBattleEnd()
    {
        if(getAliveHeroes().length == 0)
        {
            for(int i = 0; i < heroes.length; i++)
                heroes[i].boosted = false;

            for(int i = 0; i < monsters.length; i++)
            {
                Position p = getMonsterFormationPosition(monsters.length, i);
                monsters[i].setPosition(p.x, p.y);
                monsters[i].battleSprite.setAction(0);
            }

            state = 7;
            GameCanvas.playBattleMusic(0);
            return true;
        }
        if(getAliveMonsters().length == 0)
        {
            for(int i = 0; i < heroes.length; i++)
                heroes[i].boosted = false;

            // Drops come only from the first monster. Each of its three rolls against
            // GfxUtil.randomInt(100) is independent, and a slot that fails stays 0.
            Monster2 leader = monsters[0];
            int drops[] = new int[3];
            if(GfxUtil.randomInt(100) < leader.dropRate1)
                drops[0] = leader.dropItem1;
            if(GfxUtil.randomInt(100) < leader.dropRate2)
                drops[1] = leader.dropItem2;
            if(GfxUtil.randomInt(100) < leader.dropRate3)
                drops[2] = leader.dropItem3;
            dropIds = drops;
            // Gold and experience add up over every monster. Gold goes to the first party layer,
            // and every back layer receives the full experience total.
            for(int i = 0; i < monsters.length; i++)
            {
                goldReward += monsters[i].gold;
                expReward += monsters[i].exp;
            }

            GameState.layers[0].gold += goldReward;
            for(int i = 0; i < GameState.backLayers.length; i++)
                GameState.backLayers[i].exp += expReward;

            GameCanvas.playBattleMusic(1);
            state = 7;
            for(int i = 0; i < monsters.length; i++)
            {
                // Kill statistics are counted per monster id. Ids 7 and 30 each raise two
                // counters.
                switch(monsters[i].id)
                {
                case 6:
                    GameState.statistics[0]++;
                    break;

                case 7:
                    GameState.statistics[2]++;
                    GameState.statistics[4]++;
                    break;

                case 8:
                    GameState.statistics[1]++;
                    break;

                case 15:
                    GameState.statistics[10]++;
                    break;

                case 18:
                    GameState.statistics[3]++;
                    break;

                case 21:
                    GameState.statistics[5]++;
                    break;

                case 24:
                    GameState.statistics[6]++;
                    break;

                case 26:
                    GameState.statistics[7]++;
                    break;

                case 28:
                    GameState.statistics[11]++;
                    break;

                case 30:
                    GameState.statistics[8]++;
                    GameState.statistics[12]++;
                    break;
                }
            }

            return true;
        }
        return false;
    }

    // hero slot positions by party size
    private static Position getFormationPosition(int formationId, int heroIndex) {
        // Heroes stand on the right (x 180 to 200), top to bottom. Party sizes other than 1 to 3,
        // and indexes past the size, get (0, 0), which drawEffects also treats as empty.
        if (formationId == 1) {
            if (heroIndex == 0)
                return new Position(200, 195);
            return new Position(0, 0);
        }
        if (formationId == 2) {
            if (heroIndex == 0)
                return new Position(180, 160);
            if (heroIndex == 1)
                return new Position(200, 235);
            return new Position(0, 0);
        }
        if (formationId == 3) {
            if (heroIndex == 0)
                return new Position(180, 160);
            if (heroIndex == 1)
                return new Position(190, 195);
            if (heroIndex == 2)
                return new Position(200, 235);
            return new Position(0, 0);
        }
        return new Position(0, 0);
    }

    /**
     * Sets candidates, chosen and preview for the selected skill's type. It goes to state 4 when
     * the player must pick targets, or straight to state 5 when the whole group is hit.
     */
    private void chooseSkillTargets()
    {
        if(!enemyPhase)
        {
            baseAtk = activeHero.rollDamage();
            // Type 0 hits one enemy, picked from all living monsters.
            if(selectedSkill.type == 0)
            {
                candidates = getAliveMonsters();
                chosen = new Actor[1];
                preview = new Actor[1];
                targetCount = candidates.length;
                for(int i = 0; i < preview.length; i++)
                    preview[i] = candidates[i];

                setState((byte)4);
                return;
            }
            if(selectedSkill.type == 1)
            {
                candidates = getAliveMonsters();
                // Type 1 hits two enemies. With three or more alive the player picks a pair; with
                // two or fewer, all living monsters are hit without picking.
                if(candidates.length > 2)
                {
                    chosen = new Actor[2];
                    preview = new Actor[2];
                    for(int i = 0; i < preview.length; i++)
                        preview[i] = candidates[i];

                    targetCount = candidates.length;
                    setState((byte)4);
                    return;
                }
                chosen = candidates;
                setState((byte)5);
                return;
            }
            // Type 2 hits three enemies, picked only when more than three are alive.
            if(selectedSkill.type == 2)
            {
                candidates = getAliveMonsters();
                if(candidates.length > 3)
                {
                    chosen = new Actor[3];
                    preview = new Actor[3];
                    for(int i = 0; i < preview.length; i++)
                        preview[i] = candidates[i];

                    targetCount = candidates.length;
                    setState((byte)4);
                    return;
                }
                chosen = candidates;
                setState((byte)5);
                return;
            }
            if(selectedSkill.type != 3)
            {
                if(selectedSkill.type == 4)
                {
                    candidates = getAliveHeroes();
                    // Type 4 heals one ally. With only one living hero, that hero is the target at
                    // once.
                    if(candidates.length > 1)
                    {
                        chosen = new Actor[1];
                        preview = new Actor[1];
                        for(int i = 0; i < preview.length; i++)
                            preview[i] = candidates[i];

                        targetCount = candidates.length;
                        setState((byte)4);
                        return;
                    }
                    chosen = candidates;
                    setState((byte)5);
                    return;
                }
                if(selectedSkill.type == 5)
                {
                    // Type 5 picks from dead heroes. handleKey only allows it when at least one
                    // exists.
                    candidates = getDeadHeroes();
                    if(candidates.length > 1)
                    {
                        chosen = new Actor[1];
                        preview = new Actor[1];
                        for(int i = 0; i < preview.length; i++)
                            preview[i] = candidates[i];

                        targetCount = candidates.length;
                        setState((byte)4);
                        return;
                    }
                    chosen = candidates;
                    setState((byte)5);
                    return;
                }
                // Type 6 heals up to three allies, so a party of three or fewer is healed whole.
                if(selectedSkill.type == 6)
                {
                    candidates = getAliveHeroes();
                    if(candidates.length > 3)
                    {
                        chosen = new Actor[3];
                        preview = new Actor[3];
                        for(int i = 0; i < preview.length; i++)
                            preview[i] = candidates[i];

                        targetCount = candidates.length;
                        setState((byte)4);
                        return;
                    }
                    chosen = candidates;
                    setState((byte)5);
                    return;
                }
                // Types 7 to 10 put a buff on one ally, picked when more than one hero is alive.
                if(selectedSkill.type == 7 || selectedSkill.type == 8 || selectedSkill.type == 9 || selectedSkill.type == 10)
                {
                    candidates = getAliveHeroes();
                    if(candidates.length > 1)
                    {
                        chosen = new Actor[1];
                        preview = new Actor[1];
                        for(int i = 0; i < preview.length; i++)
                            preview[i] = candidates[i];

                        targetCount = candidates.length;
                        setState((byte)4);
                        return;
                    }
                    chosen = candidates;
                    setState((byte)5);
                }
            }
        }
    }

    private void chooseItemTargets()
    {
        if(!enemyPhase)
        {
            // The item is looked up from the grid cell that drawItemMenu last put under the
            // cursor.
            selectedItem = GameState.goods.getGoods(itemIds[selectedSlot]);
            switch(selectedItem.category)
            {
            // Categories 1, 3, 9 and 10 always go through target picking, even with one living
            // hero.
            case 1:
            case 3:
            case 9:
            case 10:
                candidates = getAliveHeroes();
                chosen = new Actor[1];
                preview = new Actor[1];
                for(int i = 0; i < preview.length; i++)
                    preview[i] = candidates[i];

                targetCount = candidates.length;
                setState((byte)4);
                return;

            case 2:
            case 4:
                candidates = getAliveHeroes();
                // Categories 2 and 4 cover up to three allies, so smaller parties are all chosen
                // at once.
                if(candidates.length > 3)
                {
                    chosen = new Actor[3];
                    preview = new Actor[3];
                    for(int i = 0; i < preview.length; i++)
                        preview[i] = candidates[i];

                    targetCount = candidates.length;
                    setState((byte)4);
                    return;
                }
                chosen = candidates;
                setState((byte)5);
                break;
            }
        }
    }

    /**
     * Rebuilds the aliveMonsters cache on every call. Indexes held into it, such as attackerIndex,
     * stay meaningful only while no monster falls between refreshes.
     */
    private Monster2[] getAliveMonsters()
    {
        Vector aliveList = new Vector();
        for(int i = 0; i < monsters.length; i++)
            if(!monsters[i].isDefeated())
                aliveList.addElement(monsters[i]);

        aliveList.trimToSize();
        aliveMonsters = new Monster2[aliveList.size()];
        for(int i = 0; i < aliveList.size(); i++)
            aliveMonsters[i] = (Monster2)aliveList.elementAt(i);

        aliveList.removeAllElements();
        return aliveMonsters;
    }

    /**
     * Rebuilds the aliveHeroes cache from isDead on every call, in heroes order.
     */
    private Role[] getAliveHeroes()
    {
        Vector aliveList = new Vector();
        for(int i = 0; i < heroes.length; i++)
            if(!heroes[i].isDead())
                aliveList.addElement(heroes[i]);

        aliveList.trimToSize();
        aliveHeroes = new Role[aliveList.size()];
        for(int i = 0; i < aliveList.size(); i++)
            aliveHeroes[i] = (Role)aliveList.elementAt(i);

        aliveList.removeAllElements();
        return aliveHeroes;
    }

    /**
     * Returns a new array each call and keeps no cache, unlike the living lists.
     */
    private Role[] getDeadHeroes()
    {
        Vector deadList = new Vector();
        for(int i = 0; i < heroes.length; i++)
            if(heroes[i].isDead())
                deadList.addElement(heroes[i]);

        deadList.trimToSize();
        Role[] deadHeroes = new Role[deadList.size()];
        for(int i = 0; i < deadList.size(); i++)
            deadHeroes[i] = (Role)deadList.elementAt(i);

        deadList.removeAllElements();
        return deadHeroes;
    }

    /**
     * A ready hero is alive and has not acted. Any hero with reviveTicks left is marked as having
     * acted, so it skips the turn. Calling this has side effects, even from logging.
     */
    private Role[] getReadyHeroes()
    {
        Vector readyList = new Vector();
        // Each getAliveHeroes call rebuilds the same list, so the indexes stay consistent within
        // the loop.
        for(int i = 0; i < getAliveHeroes().length; i++)
        {
            if(getAliveHeroes()[i].reviveTicks > 0)
                getAliveHeroes()[i].dirty = true;
            if(!getAliveHeroes()[i].dirty)
                readyList.addElement(getAliveHeroes()[i]);
        }

        readyList.trimToSize();
        readyHeroes = new Role[readyList.size()];
        for(int i = 0; i < readyHeroes.length; i++)
            readyHeroes[i] = (Role)readyList.elementAt(i);

        readyList.removeAllElements();
        // With no ready hero, the enemy phase starts right here.
        if(readyHeroes.length == 0)
        {
            enemyPhase = true;
            setState((byte)5);
        } else
        {
            // heroIndex must be inside the ready list. Turn-ending code sets it to 0 before
            // calling this.
            activeHeroId = readyHeroes[heroIndex].id;
            activeHero = heroes[findActiveIndex()];
            heroCount = (byte)readyHeroes.length;
        }
        return readyHeroes;
    }

    /**
     * Monsters stand on the left (x 30 to 60), with the same row heights as the hero formation.
     * Counts other than 1 to 3 give (0, 0).
     */
    private static Position getMonsterFormationPosition(int formationId, int monsterIndex) {
        if (formationId == 1) {
            if (monsterIndex == 0)
                return new Position(40, 195);
            return new Position(0, 0);
        }
        if (formationId == 2) {
            if (monsterIndex == 0)
                return new Position(50, 160);
            if (monsterIndex == 1)
                return new Position(30, 235);
            return new Position(0, 0);
        }
        if (formationId == 3) {
            if (monsterIndex == 0)
                return new Position(60, 160);
            if (monsterIndex == 1)
                return new Position(50, 195);
            if (monsterIndex == 2)
                return new Position(40, 235);
            return new Position(0, 0);
        }
        return new Position(0, 0);
    }

    /**
     * Taken from GameCanvas.dialogBox in loading step 30, and nulled by resetBattle.
     */
    private DialogBox dialog;
    private Role heroes[];
    private Monster2 monsters[];
    /**
     * The actors the target cursor moves over in state 4: living monsters, living heroes or dead
     * heroes.
     */
    private Actor candidates[];
    /**
     * Confirmed targets. Its length is the number of targets the action hits.
     */
    private Actor chosen[];
    /**
     * Targets under the cursor before confirming, the same length as chosen.
     */
    private Actor preview[];
    private int targetCount;
    private int targetIndex;
    /**
     * An index into readyHeroes, not into heroes.
     */
    private int heroIndex;
    /**
     * The 1-based id of the acting hero, used as activeHeroId - 1 into skillCounts.
     */
    private int activeHeroId;
    private Role activeHero;
    private byte heroCount;
    private int backgroundId = 2;
    /**
     * True while monsters take their turns. It also changes the draw order and blocks target
     * choosing.
     */
    private boolean enemyPhase;
    private boolean specialMode;
    private boolean skillReady;
    /**
     * The skill record being cast, read from GameState.skills. Its cost, type, power, screenEffect
     * and effectId drive the cast.
     */
    private ShopScreen selectedSkill;
    /**
     * The goods record being used. category picks the effect, while requiredLevel and maxOwned
     * supply the amounts.
     */
    private GoodsTable selectedItem;
    private int menuIndex;
    private int skillIndex;
    private byte skillCounts[];
    /**
     * Grid cursor over the 16 item cells.
     */
    private int cursorPos;
    private byte itemIds[];
    private byte itemCounts[];
    /**
     * A byte, so at most 127 distinct items can be counted.
     */
    private byte itemTotal;
    private int turnCounter;
    private boolean skillFailed = false;
    /**
     * Labels for the five commands, in menuIndex order.
     */
    private String menuLabels[] = {
        "\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9632\u5fa1", "\u9003\u8dd1"
    };
    private Image background;
    private Effect hitEffect;
    private Effect strikeEffect;
    private Image images[];
    private Image barImages[];
    private Image uiImage;
    /**
     * Seven flash frames loaded in step 65.
     */
    private Image effectFrames[];
    private Effect skillEffect;
    /**
     * Battle state shared through a static field, so other code such as goBack and the canvas can
     * read or change it.
     */
    public static byte state;
    /**
     * 1 is the command list, 2 skills, 3 items, 4 the shop menu and 5 the flee result.
     */
    private static byte subState;
    private int enemyCount;
    private boolean debug = false;
    private int messageTotal = 0;
    private String messageLines[];
    private boolean messagesReady;
    private int messageCount = 0;
    private boolean inputLock;
    private AnimSprite menuSprite;
    private AnimSprite statusSprite;
    /**
     * The current result page. handleKey moves it on, and update builds the page it names.
     */
    private int resultStep;
    /**
     * Up to three dropped ids from the first monster. 0 means no drop in that slot.
     */
    private int dropIds[];
    private int goldReward;
    private int expReward;
    /**
     * Pending notice or flee text. While it is non-null, paint draws the dialog box in state 7.
     */
    private static String message = null;
    /**
     * Five line slots for one result page, packed by flushMessages.
     */
    private static String messages[] = new String[5];
    /**
     * Starts true so that the first result page builds without a key press.
     */
    private boolean messageShown = true;
    private static boolean noticeActive = false;
    /**
     * Starts true, so the first flee attempt shows its outcome. handleKey clears it when the
     * outcome is confirmed.
     */
    private boolean showFleeResult = true;
    private int introTicks;
    private String introTitle = "\u64ad\u653e\u6218\u6597\u5f00\u573a\u52a8\u753b";
    private boolean flashOn = false;
    private int flashTicks;
    private boolean flashing = false;
    private boolean flashHit = false;
    /**
     * Frame counter for bobbing markers. update keeps it at 0 or 1.
     */
    private int animTick = 0;
    private ShopScreen skillInfo;
    private int layoutY = 105;
    private byte cursorBlink;
    /**
     * The item cell under the cursor, written by drawItemMenu.
     */
    private byte selectedSlot;
    private boolean canUseItem;
    private boolean spare = false;
    private boolean spare2 = false;
    private boolean fleeSuccess;
    /**
     * Screen positions of the hero status panel's bars and numbers.
     */
    private int hpBarX = 175;
    private int hpBarY = 277;
    private int statusX = 140;
    private int statusY = 272;
    private boolean showStatus;
    /**
     * Shake counters set by screenEffect 1 and counted down in paint.
     */
    private int shakeTick;
    private int shakeMax;
    private int shakeAmount;
    private int shakeStep;
    /**
     * Step counter of the status effect inside updateAttackResult.
     */
    private int healPhase;
    /**
     * Step counter inside updateEnemyTurn; it returns to 0 when the number is done.
     */
    private int attackPhase;
    private boolean hitDone;
    private boolean retaliate;
    /**
     * One phase counter shared by the item, skill, plain attack and enemy attack animations. Each
     * sets it back to 0 when it finishes.
     */
    private int phase;
    private int damageValue;
    /**
     * Counted afresh each frame and reset at once; it only tells whether any number is still
     * visible.
     */
    private int pendingCount;
    private int effectX[];
    private int effectY[];
    private boolean effectActive = false;
    private Image effectImage;
    private int effectValue[];
    private int effectType[];
    /**
     * Horizontal drift per step, 3 pixels for each of the 11 steps.
     */
    private int effectDx[] = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
        3
    };
    private int effectDy[];
    private int effectStep[];
    private int effectMaxStep;
    /**
     * How many effect slots the current batch uses, from 1 to 3.
     */
    private int effectCount;
    /**
     * Which living monster is attacking, as an index into aliveMonsters.
     */
    private int attackerIndex;
    /**
     * The attacked hero, as an index into aliveHeroes.
     */
    private int heroTarget;
    private int damage;
    private boolean needRoll;
    private boolean skillAttack;
    private boolean normalAttack;
    private boolean pendingSkill;
    private byte roundCount;
    private String bannerText;
    private boolean effectsShown;
    private int effectPosX[];
    private int effectPosY[];
    /**
     * Buff values shared by the whole party. The three-turn counters on each hero decide when
     * clearExpiredBonuses zeroes them.
     */
    private int baseAtk;
    private int evadeBonus;
    private int guardBonus;
    private int atkBonus;
    private int bonusDamage;
    /**
     * Cached results of the alive and ready helpers. They are only up to date after their helper
     * runs.
     */
    private Monster2 aliveMonsters[];
    private Role aliveHeroes[];
    private Role readyHeroes[];

}
