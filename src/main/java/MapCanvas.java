/*
 * Runs a full-screen map application on a MIDP GameCanvas. The constructor fills the string tables
 * and calls initUi, which builds a LayerStack of four panels, two soft buttons and the map view,
 * then restores saved settings. start launches a thread whose run loads the map and then repeats
 * processInput and render at a fixed frame delay until stop clears running and saves the settings.
 * Key callbacks only record key state; processInput hands the last key to the layers and buttons
 * and applies held keys to the cursor or to panning. Widgets report back through handleCommand,
 * and the command ids it stores in menuButton and backButton decide what each soft key sends next,
 * so every screen change rewrites those ids.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MapCanvas extends GameCanvas implements Runnable
{
    /**
     * Builds all widgets from screenWidth and screenHeight, so it must run after those are read.
     * loadConfig runs last because it writes into world, cursor, posLabel and scaleLabel.
     */
    private void initUi()
    {
        world = new MapView(this);
        world.visible = true;
        cursor = new Cursor(this);
        // The ripple takes the screen size now, so its five rectangle sizes are fixed for the life
        // of the canvas.
        ripple = new RippleEffect(screenWidth, screenHeight);

        statusLabel = new TextLabel("", 2, 2, 0x555555, 0, Theme.plainFont);
        statusLabel.visible = true;
        // scaleLabel and posLabel sit just above the soft buttons, which take the bottom 22 rows
        // (y = screenHeight - 22, height 20); posLabel stays hidden until loadConfig sets it from
        // the coordinates setting.
        scaleLabel = new TextLabel("G = 1Km", screenWidth -2, screenHeight - 22, 0x555555, Graphics.BOTTOM | Graphics.RIGHT, Theme.plainFont);
        scaleLabel.visible = true;
        posLabel = new TextLabel("pos", 2, screenHeight - 22, 0x555555, Graphics.BOTTOM | Graphics.LEFT, Theme.plainFont);

        // actionId 1 pairs with handleCommand case 1, the case that reads mainMenu.selected.
        mainMenu = new ListMenu(2, screenHeight - 145, screenWidth - 4, 120);
        mainMenu.setItems(mainMenuItems);
        mainMenu.actionId = 1;
        mainMenu.setListener(this);

        // actionMenu is added to searchPanel, not mainPanel; its actionId 16 pairs with case 16,
        // which reads actionMenu.selected.
        actionMenu = new ListMenu(2, screenHeight - 105, screenWidth - 4, 80);
        actionMenu.setItems(actionItems);
        actionMenu.actionId = 16;
        actionMenu.setListener(this);
        // textView starts with no text; handleCommand case 7 fills it with a guide body before
        // showing it.
        textView = new ScrollText(null, 2, 2, screenWidth - 4, screenHeight - 26);

        System.out.println("free:" + Runtime.getRuntime().freeMemory());

        mainPanel = new Panel(0, 0, screenWidth, screenHeight, false);
        mainPanel.addChild(world);
        mainPanel.addChild(statusLabel);
        mainPanel.addChild(posLabel);
        mainPanel.addChild(scaleLabel);
        mainPanel.addChild(mainMenu);
        mainPanel.addChild(textView);
        // handleCommand moves mainPanel.target among world, mainMenu and textView; it starts on
        // world, the map.
        mainPanel.target = world;
        mainPanel.expanded = true;

        // pickList is shared by several screens: place types (command 3), settings (12), visible
        // types (9), map files (14) and guides (7). Each screen resets its items, icons and
        // command before showing it.
        pickList = new ListMenu2(8, 5, screenWidth - 20, screenHeight - 62);
        pickList.visible = true;
        pickList.setListener(this);
        pickPanel = new Panel(2, 2, screenWidth - 4, screenHeight - 26, true);
        pickPanel.addChild(pickList);
        pickPanel.target = pickList;

        searchInput = new TextInputField(8, 5, screenWidth - 20, 20, 20);
        searchInput.setListener(this);
        searchInput.visible = true;
        // resultList starts at y 27, just under the 20-pixel searchInput at y 5.
        resultList = new ListMenu2(8, 27, screenWidth - 20, screenHeight - 84);
        resultList.setListener(this);
        resultList.visible = true;
        searchPanel = new Panel(2, 2, screenWidth - 4, screenHeight - 26, true);
        searchPanel.addChild(searchInput);
        searchPanel.addChild(resultList);
        searchPanel.addChild(actionMenu);
        searchPanel.target = searchInput;

        // textInput gets no listener; its text is read only when commands 10 and 17 run.
        textInput = new TextInputField(8, 5, screenWidth - 20, 20, 20);
        textInput.visible = true;
        inputPanel = new Panel(2, screenHeight - 84, screenWidth - 4, 60, true);
        inputPanel.addChild(textInput);
        inputPanel.target = textInput;

        // mainPanel is the only layer expanded at start; the other three stay collapsed until a
        // command expands them and moves focusLayer to them.
        screens = new LayerStack();
        screens.addLayer(mainPanel);
        screens.addLayer(pickPanel);
        screens.addLayer(searchPanel);
        screens.addLayer(inputPanel);
        screens.focusLayer = mainPanel;
        
        // menuButton fills the left half and backButton the right half of the bottom row.
        // backButton starts with no label and inactive, so it does nothing until a command sets it
        // up.
        menuButton = new Button(2, screenHeight - 22, screenWidth / 2 - 4, 20, -6);
        menuButton.label = "Menu";
        menuButton.actionId = 0;
        menuButton.active = true;
        menuButton.setListener(this);
        backButton = new Button(screenWidth / 2 + 2, screenHeight - 22, screenWidth / 2 - 4, 20, -7);
        backButton.setListener(this);
        // Grouping the two buttons lets processInput pass a key to both and render paint both with
        // one call each.
        buttonGroup = new ItemPair();
        buttonGroup.setItem(menuButton, 0);
        buttonGroup.setItem(backButton, 1);

        BarPainter.loadImages();        
        checkImage = BarPainter.loadImage("/images/check.png");

        loadConfig();
        System.out.println("free:" + Runtime.getRuntime().freeMemory());
    }

    // Handles a command id sent by a menu, list, input field or soft button.
    public final void handleCommand(int cmdId)
    {
        // Most cases end by setting menuButton.actionId and backButton.actionId, the commands the
        // soft keys send next. That makes these ids a screen flow: 0 opens the menu, 1 acts on its
        // choice, and 8 returns to the plain map.
        switch (cmdId)
        {
        // Opening the menu hides the cursor and clears cursor.movable, which also stops number-key
        // panning in processInput.
        case 0:
            mainMenu.startAnimation(true);
            mainPanel.target = mainMenu;
            menuButton.label = "Ch" + '\u1ECD' + 'n';
            menuButton.actionId = 1;
            backButton.label = "Tr" + '\u1EDF' + " v" + '\u1EC1';
            backButton.actionId = 8;
            backButton.active = true;
            cursor.movable = false;
            cursor.visible = false;
            return;

        case 1:
            // The cases follow the order of mainMenuItems, indices 0 to 5.
            switch(mainMenu.selected)
            {
            // Street search: searchInput gets tag 11, the value selectSearchResult matches on, and
            // choosing a result sends command 2.
            case 0:
                mainMenu.visible = false;
                mainPanel.target = world;
                searchPanel.title = "Ch" + '\u1ECD' + 'n' + " t" +
                    '\u00EA' + 'n' + " " + '\u0111' + '\u01B0' + '\u1EDD' +
                    'n' + 'g';
                searchInput.clear();
                searchInput.tag = 11;
                searchInput.nextHandler = resultList;
                resultList.setItemsWithCount(world.graph.streetNames, world.graph.streetCount - 1);
                resultList.command = 2;
                // the place actions may have left the action menu showing and holding the keys
                actionMenu.visible = false;
                searchPanel.target = searchInput;
                searchPanel.setExpanded(true);
                screens.focusLayer = searchPanel;
                menuButton.actionId = 2;
                backButton.actionId = 8;
                return;
                
            // Place search first asks for a type. Its choice sends command 3, which lists the
            // places of that type.
            case 1:
                mainMenu.visible = false;
                mainPanel.target = world;
                pickPanel.title = "Ch" + '\u1ECD' + 'n' + " lo" +
                    '\u1EA1' + 'i' + " " + '\u0111' + '\u1ECB' + 'a' + ' ' +
                    '\u0111' + 'i' + '\u1EC3' + 'm';
                pickList.setItems(placeTypes);
                pickList.setIcons(world.poi.iconSmall, placeTypeIcons);
                pickList.command = 3;
                // When the search panel is already open, the flags are swapped directly.
                // setExpanded(true) is called only when the picker opens with the search panel
                // closed.
                if(searchPanel.expanded)
                {
                    searchPanel.expanded = false;
                    pickPanel.expanded = true;
                } else
                {
                    pickPanel.setExpanded(true);
                }
                screens.focusLayer = pickPanel;
                menuButton.actionId = 3;
                backButton.actionId = 8;
                return;

            // Saving the cursor position opens the one-line input panel; the left soft key then
            // sends command 10.
            case 2:
                mainMenu.visible = false;
                mainPanel.target = world;
                inputPanel.title = "Nh\u1eadp t\u00ean v\u1ecb tr\u00ed";
                inputPanel.setExpanded(true);
                screens.focusLayer = inputPanel;
                textInput.clear();
                menuButton.label = "\u0110\u1ed3ng \u00fd";
                menuButton.actionId = 10;
                backButton.label = "B" + '\u1ECF' + " qua";
                backButton.actionId = 8;
                return;
                
            // Settings: six rows, each a configLabels entry plus its current state. The route
            // method is shown one-based, so a stored 0 reads as 1. Picking a row sends command 12.
            case 3:
                mainMenu.visible = false;
                mainPanel.target = world;
                pickPanel.title = "Ch" + '\u1ECD' + 'n' + " l" +
                    '\u1EF1' + 'a';
                pickList.setItemCount(6);
                pickList.items[0] = configLabels[0] + (BarPainter.useTiledImages
                    ? "" + 'B' + '\u1EAD' + 't'
                    : "" + 'T' + '\u1EAF' + 't');
                pickList.items[1] = configLabels[1] + (world.showCoordinates
                    ? "" + 'B' + '\u1EAD' + 't'
                    : "" + 'T' + '\u1EAF' + 't');
                pickList.items[2] = configLabels[2] + (world.showGrid
                    ? "" + 'B' + '\u1EAD' + 't'
                    : "" + 'T' + '\u1EAF' + 't');
                pickList.items[3] = configLabels[3] + (1 + world.graph.routeMethod);              
                pickList.items[4] = configLabels[4];
                pickList.items[5] = configLabels[5];
                pickList.setIcons(null, null);
                pickList.command = 12;
                pickPanel.setExpanded(true);
                screens.focusLayer = pickPanel;
                menuButton.actionId = 12;
                backButton.actionId = 8;
                return;
                
            // Guides: if a guide text is still showing, it is hidden and pickPanel is marked
            // expanded directly instead of through setExpanded.
            case 4:
                mainMenu.visible = false;
                mainPanel.target = world;
                pickPanel.title = "H\u01b0\u1edbng d\u1eabn";
                pickList.setItemsWithCount(guideTitles, guideCount);
                pickList.setIcons(null, null);
                pickList.command = 7;
                if(textView.visible)
                {
                    pickPanel.expanded = true;
                    textView.visible = false;
                } else
                {
                    pickPanel.setExpanded(true);
                }
                screens.focusLayer = pickPanel;
                menuButton.label = "Ch" + '\u1ECD' + 'n';
                menuButton.actionId = 7;
                backButton.actionId = 8;
                return;
                
            case 5:
                midlet.exit();
                return;
            }
            return;

        // Any case guarded by selected != -1 does nothing when the list has no selection.
        // Otherwise this closes the search, puts the buttons back to the Menu state and hands the
        // street name to world.searchRoads.
        case 2:
            if(resultList.selected != -1)
            {
                String s = resultList.items[resultList.selected];
                searchPanel.expanded = false;
                menuButton.actionId = 0;
                menuButton.label = "Menu";
                backButton.active = false;
                screens.focusLayer = mainPanel;
                cursor.movable = true;
                cursor.visible = true;
                world.searchRoads(s);
            }
            return;

        // The place type passed to listPlaces is the row plus one. Row 0 gives type 1, and the
        // last of the 25 placeTypes rows gives type 25. Only type 25 routes its results to command
        // 15, the action menu; every other type goes straight to command 4.
        case 3:
            if(pickList.selected != -1)
            {
                // Results are collected into 50 slots. listPlaces's return value is used as the
                // list length.
                String as[] = new String[50];
                byte byte0 = (byte)(1 + pickList.selected);
                pickPanel.expanded = false;
                int i = world.listPlaces(as, byte0);
                searchPanel.title ="Ch" + '\u1ECD' + 'n' + " t" +
                    '\u00EA' + 'n' + " " + placeTypes[pickList.selected];
                searchInput.clear();
                searchInput.tag = 11;
                searchInput.nextHandler = resultList;
                resultList.setItemsWithCount(as, i);
                resultList.command = byte0 != 25 ? 4 : 15;
                actionMenu.visible = false;
                searchPanel.target = searchInput;
                searchPanel.expanded = true;
                screens.focusLayer = searchPanel;
                menuButton.label = "" + '\u0110' + 'i' +
                    ' ' + '\u0111' + '\u1EBF' + 'n';
                menuButton.actionId = 4;
                // backButton sends command 1 while mainMenu.selected is still 1, so Back reopens
                // the place type picker.
                backButton.actionId = 1;
            }
            return;

        // Same as case 2, except the chosen name goes to world.goToPlace.
        case 4:
            if(resultList.selected != -1)
            {
                String s1 = resultList.items[resultList.selected];
                searchPanel.expanded = false;
                menuButton.actionId = 0;
                menuButton.label = "Menu";
                backButton.active = false;
                screens.focusLayer = mainPanel;
                cursor.movable = true;
                cursor.visible = true;
                world.goToPlace(s1);
            }
            return;

        // Commands 5 and 6 toggle the detail text over the map, and each points backButton at the
        // other.
        case 5:
            textView.visible = true;
            mainPanel.target = textView;
            backButton.label = "Tr" + '\u1EDF' + " v" + '\u1EC1';
            backButton.actionId = 6;
            cursor.movable = false;
            cursor.visible = false;
            return;

        case 6:
            textView.visible = false;
            mainPanel.target = world;
            backButton.label = "Chi ti" + '\u1EBF' + 't';
            backButton.actionId = 5;
            cursor.movable = true;
            cursor.visible = true;
            return;

        // The chosen guide opens in textView. The left key then sends 8, back to the map. The
        // right key sends 1, which re-runs the menu case with mainMenu.selected still 4 and so
        // reopens the guide list.
        case 7:
            if(pickList.selected != -1)
            {
                textView.setText(guideBodies[pickList.selected]);
                textView.title = guideTitles[pickList.selected];
                backButton.actionId = 1;
                menuButton.label = "" + '\u0110' + '\u00F3' + 'n' + 'g';
                menuButton.actionId = 8;
                pickPanel.expanded = false;
                textView.visible = true;
                screens.focusLayer = mainPanel;
                mainPanel.target = textView;
                cursor.movable = false;
                cursor.visible = false;
            }
            return;

        case 8:
            resetToMenu();
            return;

        case 9:
            if(pickList.selected != -1)
            {
                // Each value flips between 0 and 1 (1 - 0 = 1, 1 - 1 = 0). The map cache is then
                // invalidated so the next frame redraws.
                pickList.iconIndices[pickList.selected] = (byte)(1 - pickList.iconIndices[pickList.selected]);
                world.invalidateCache();
            }
            return;

        // An empty name saves nothing, but the cache is still invalidated and the screen still
        // returns to the map.
        case 10:
            String s2;
            if ((s2 = textInput.getText()).length() > 0)
            {
                world.poi.addUserPlace(s2, cursor.x, cursor.y);
            }
            world.invalidateCache();
            resetToMenu();
            return;

        // Each toggle rewrites only its own row label, so the list stays open for further changes.
        case 12:
            switch(pickList.selected)
            {
            case 0:
                BarPainter.useTiledImages = !BarPainter.useTiledImages;
                pickList.items[0] = configLabels[0] +
                    (BarPainter.useTiledImages
                     ? ("" + 'B' + '\u1EAD' + 't')
                     : ("" + 'T' + '\u1EAF' + 't'));
                return;

            case 1:
                world.showCoordinates = !world.showCoordinates;
                pickList.items[1] = configLabels[1]
                    + (world.showCoordinates
                       ? ("" + 'B' + '\u1EAD' + 't')
                       : ("" + 'T' + '\u1EAF' + 't'));
                posLabel.visible = world.showCoordinates;
                return;

            case 2:
                world.showGrid = !world.showGrid;
                pickList.items[2] = configLabels[2]
                    + (world.showGrid
                       ? ("" + 'B' + '\u1EAD' + 't')
                       : ("" + 'T' + '\u1EAF' + 't'));
                scaleLabel.visible = world.showGrid;
                world.invalidateCache();
                return;

            case 3:
                // The method cycles 0, 1, 2, 0. For example, stored 2 becomes (1 + 2) % 3 = 0 and
                // is shown as 1. The route cache is cleared and routeVersion incremented on every
                // change.
                world.graph.routeMethod = (byte)((1 + world.graph.routeMethod) % 3);
                pickList.items[3] = configLabels[3]
                    + (1 + world.graph.routeMethod);
                world.graph.routeCache = null;
                world.graph.routeVersion++;
                return;

            // Rows 4 and 5 reuse pickList for a sub-list and point Back at command 1, which
            // re-runs the settings case and rebuilds the six rows.
            case 4:
                pickPanel.title = "\u0110\u1ecba \u0111i\u1ec3m \u0111\u01b0\u1ee3c hi\u1ec3n th\u1ecb";
                pickList.setItems(world.poi.typeNames);
                pickList.setIcons(checkImage, world.poi.visibleTypes);
                pickList.command = 9;
                menuButton.actionId = 9;
                backButton.actionId = 1;
                return;

            case 5:
                pickPanel.title =
                    "" + 'C' + 'h' + '\u1ECD' + 'n' + ' ' + 'f' + 'i' + 'l' + 'e' + ' ' 
                    + 'b' + '\u1EA3' + 'n' + ' ' 
                    + '\u0111' + '\u1ED3';
                pickList.setItems(world.mapFiles);
                pickList.setIcons(null, null);
                pickList.command = 14;
                menuButton.label = "N" + '\u1EA1' + "p DL";
                menuButton.actionId = 14;
                backButton.actionId = 1;
                return;
            }
            return;

        case 14:
            if(pickList.selected != -1)
            {
                // Picking the map already loaded skips the reload and only closes the list.
                if(world.mapIndex != pickList.selected)
                {
                    // The old data is dropped and gc requested before loading, so both maps are
                    // not held at once. The view then resets to the origin and zoom 10, the same
                    // zoom the default config uses, with the cursor centred.
                    world.unloadData();
                    System.gc();
                    world.mapIndex = (byte) pickList.selected;
                    world.viewX = 0;
                    world.viewY = 0;
                    world.zoom = 10;
                    setCursorPosition(screenWidth / 2, screenHeight / 2);
                    world.loadMap(graphics);
                }
                resetToMenu();
            }
            return;

        // Reached only from the type-25 list. It opens the action menu over the results and points
        // the left key at command 16.
        case 15:
            if(resultList.selected != -1)
            {
                actionMenu.startAnimation(true);
                searchPanel.target = actionMenu;
                menuButton.label = "" + 'C' + 'h' + '\u1ECD' + 'n';
                menuButton.actionId = 16;
            }
            return;

        case 16:
        {
            // The list row is passed straight to removeUserPlace and renameUserPlace as the place
            // index. This assumes the type-25 list shows the user places in the order world.poi
            // keeps them.
            int poiIndex = resultList.selected;
            switch(actionMenu.selected)
            {
            case 0:
                String s3 = resultList.items[poiIndex];
                searchPanel.expanded = false;
                menuButton.actionId = 0;
                menuButton.label = "Menu";
                backButton.active = false;
                screens.focusLayer = mainPanel;
                cursor.movable = true;
                cursor.visible = true;
                world.goToPlace(s3);
                return;

            // Rename opens the input prefilled with the current name. The left key sends 17 to
            // apply it and the right key sends 18 to cancel.
            case 1:
                actionMenu.visible = false;
                inputPanel.setExpanded(true);
                inputPanel.title = "S\u1eeda t\u00ean v\u1ecb tr\u00ed";
                textInput.setText(resultList.items[resultList.selected]);
                menuButton.actionId = 17;
                menuButton.label = "S" + '\u1EED' + 'a';
                backButton.actionId = 18;
                backButton.label = "B" + '\u1ECF' + " qua";
                screens.focusLayer = inputPanel;
                return;

            case 2:
                // After removal, the type-25 list is rebuilt into 25 slots so the shown rows match
                // the stored places again.
                String as1[] = new String[25];
                world.poi.removeUserPlace(poiIndex);
                int i1 = world.listPlaces(as1, (byte)25);
                resultList.setItemsWithCount(as1, i1);
                actionMenu.visible = false;
                searchPanel.target = searchInput;
                menuButton.label = "" + '\u0110' + 'i' +
                    ' ' + '\u0111' + '\u1EBF' + 'n';
                menuButton.actionId = 4;
                break;
            }
            break;
        }
        // Case 17 has no return and falls through into case 18. Both rename and cancel therefore
        // end on the same code path back to the search panel. An empty name leaves the place
        // unchanged.
        case 17:
            String s4;
            if((s4 = textInput.getText()).length() > 0)
            {
                world.poi.renameUserPlace(resultList.selected, s4);
                resultList.items[resultList.selected] = s4;
            }
        case 18:
            screens.focusLayer = searchPanel;
            searchPanel.target = searchInput;
            inputPanel.expanded = false;
            menuButton.label = "" + '\u0110' + 'i' +
                ' ' + '\u0111' + '\u1EBF' + 'n';
            menuButton.actionId = 4;
            backButton.label = "Tr" + '\u1EDF' + " v" + '\u1EC1';
            backButton.actionId = 1;
            return;
        }
    }

    /**
     * Called with a handler tag. Only tag 11, the one searchInput gets, is handled. It selects the
     * first result containing the typed text and scrolls the list so that row is visible; if
     * nothing matches, selection and scroll stay as they were.
     */
    public final void selectSearchResult(int i)
    {
        if(i == 11)
        {
            String s = searchInput.getText();
            for(int j = 0; j < resultList.itemCount; j++)
            {
                if(ValueUtil.find(resultList.items[j], s) >= 0)
                {
                    resultList.selected = j;
                    // Example: with visibleRows 5, scrollOffset 0 and a match at j = 7, 7 - 0 > 4,
                    // so the offset becomes 3 and rows 3 to 7 show. With a match at j = 2 and
                    // offset 5, the second test sets the offset to 2.
                    if(j - resultList.scrollOffset > resultList.visibleRows - 1)
                    {
                        resultList.scrollOffset = j - resultList.visibleRows + 1;
                    }
                    if(j - resultList.scrollOffset < 0)
                    {
                        resultList.scrollOffset = j;
                    }
                    break;
                }
            }

        }
    }

    /**
     * Collapses every overlay, puts both soft buttons back to their starting state and returns
     * focus and cursor control to the map. Several commands end here, including 8, 10 and 14.
     */
    private void resetToMenu()
    {
        pickPanel.expanded = false;
        searchPanel.expanded = false;
        inputPanel.expanded = false;
        textView.visible = false;
        mainMenu.visible = false;
        menuButton.actionId = 0;
        menuButton.label = "Menu";
        menuButton.active = true;
        backButton.active = false;
        screens.focusLayer = mainPanel;
        mainPanel.target = world;
        cursor.movable = true;
        cursor.visible = true;
    }

    public final void start()
    {
        // running must be true before the thread starts, or run would skip its loop and unload the
        // map at once.
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing running makes run() leave its loop on its next pass and then free the map data.
     */
    public final void stop()
    {
        running = false;
        // Settings are saved on the caller's thread; the render thread may still finish one more
        // frame.
        saveConfig();
    }

    public final void run()
    {
        System.gc();
        System.out.println("free:" + Runtime.getRuntime().freeMemory());
        // The map loads on this thread before the first frame. Free memory is logged before and
        // after, with gc requested each time.
        world.loadMap(graphics);
        System.gc();
        System.out.println("free:" + Runtime.getRuntime().freeMemory());

        while(running)
        {
            long frameStart = System.currentTimeMillis();
            processInput();
            render();
            long elapsed = System.currentTimeMillis() - frameStart;
            // Example: if Theme.frameDelay were 50 and a frame took 30 ms, the thread sleeps 20
            // ms, so frames start about 50 ms apart.
            if(elapsed < Theme.frameDelay)
            {
                try
                {
                    Thread.sleep(Theme.frameDelay - elapsed);
                }
                catch(InterruptedException exception)
                {
                }
            } else
            {
                try
                {
                    // A slow frame still sleeps 1 ms, so the loop always yields to other threads,
                    // such as the one delivering key events.
                    Thread.sleep(1L);
                }
                catch(InterruptedException e2)
                {
                }
            }
        }
        // freed on this thread, so no frame still draws the data
        world.unloadData();
    }

    public final void keyPressed(int keyCode)
    {
        // Key code -8 sets the graph's cancel flag directly on the event thread, so the flag is
        // set even while the render thread is busy. The code is also stored in lastKey like any
        // other key.
        if(keyCode == -8)
        {
            world.graph.cancelRequested = true;
        }
        // Only one pending key is kept. If two keys arrive between frames, only the later one is
        // dispatched.
        lastKey = keyCode;
        switch(keyCode)
        {
        // The direction flags stay set until keyReleased clears them, so a held key moves the
        // cursor every frame.
        case -4:
            rightHeld = true;
            return;
        case -3:
            leftHeld = true;
            return;
        case -2:
            downHeld = true;
            return;
        case -1:
            upHeld = true;
            return;
        // The number keys 4, 6, 2 and 8 pan the map, while the directional codes move the cursor.
        case KEY_NUM4:
            numLeftHeld = true;
            return;
        case KEY_NUM6:
            numRightHeld = true;
            return;
        case KEY_NUM2:
            numUpHeld = true;
            return;
        case KEY_NUM8:
            numDownHeld = true;
            return;

        // These codes, like any unlisted key, only leave their value in lastKey.
        case -5:
        case -6:
        case -7:
        default:
            return;
        }
    }

    /**
     * Clears only the held-key flags; keys with no flag need no release handling.
     */
    public final void keyReleased(int keyCode)
    {
        switch(keyCode)
        {
        case -3:
            leftHeld = false;
            return;
        case -4:
            rightHeld = false;
            return;
        case -1:
            upHeld = false;
            return;
        case -2:
            downHeld = false;
            return;
        case KEY_NUM2:
            numUpHeld = false;
            return;
        case KEY_NUM4:
            numLeftHeld = false;
            return;
        case KEY_NUM6:
            numRightHeld = false;
            return;
        case KEY_NUM8:
            numDownHeld = false;
            return;

        case -5:
        case -6:
        case -7:
        case -8:
        default:
            return;
        }
    }

    private void processInput()
    {
        // Zero means no key is pending. The key goes to the focused layers first, then to the
        // buttons, and is cleared so each press is handled once.
        if(lastKey != 0)
        {
            screens.dispatchKey(lastKey);
            buttonGroup.handleKey(lastKey);
            lastKey = 0;
        }
        // The four held keys are applied in turn. Left and right held together move the cursor by
        // -step and then +step.
        if(leftHeld)
        {
            cursor.move(-Theme.cursorStep, 0);
        }
        if(rightHeld)
        {
            cursor.move(Theme.cursorStep, 0);
        }
        if(upHeld)
        {
            cursor.move(0, -Theme.cursorStep);
        }
        if(downHeld)
        {
            cursor.move(0, Theme.cursorStep);
        }
        // Panning is tied to cursor.movable, so it stops whenever a menu or text view hides the
        // cursor.
        if(cursor.movable)
        {
            if(numLeftHeld)
            {
                world.pan(-Theme.panStep, 0, cursor.x, cursor.y);
            }
            if(numRightHeld)
            {
                world.pan(Theme.panStep, 0, cursor.x, cursor.y);
            }
            if(numUpHeld)
            {
                world.pan(0, -Theme.panStep, cursor.x, cursor.y);
            }
            if(numDownHeld)
            {
                world.pan(0, Theme.panStep, cursor.x, cursor.y);
            }
        }
    }

    private void render()
    {
        // Layers paint first, so the buttons, cursor and ripple are drawn over them. flushGraphics
        // then copies the finished frame to the screen.
        screens.paintLayers(graphics);
        // Clear the translation left by the layers before drawing the overlays
        graphics.translate(-graphics.getTranslateX(),
                           -graphics.getTranslateY());
        buttonGroup.paint(graphics);
        cursor.paint(graphics);
        ripple.draw(graphics);
        flushGraphics();
    }

    /**
     * Sets the cursor directly with no bounds check; callers pass screen coordinates, such as the
     * centre.
     */
    public final void setCursorPosition(int x, int y)
    {
        cursor.x = x;
        cursor.y = y;
    }

    /**
     * Record layout, 41 bytes, must match saveConfig. Byte 0 is the map, bytes 1-4 are viewX and
     * viewY, byte 5 is zoom, and bytes 6-9 are the cursor x and y. Bytes 10-13 are the tiled,
     * coordinates, grid and method settings, and bytes 14-40 are the 27 visible-type flags.
     */
    private void loadConfig()
    {

        // Used when no record can be read. These defaults give zoom 10, coordinates and grid on,
        // and every type flag 0.
        byte[] abyte0 = {
            0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
        };
        try
        {
            RecordStore recordstore;
            // Opening with false never creates the store. If it is missing, the exception is
            // caught and the defaults stay; an empty store also keeps the defaults.
            if((recordstore = RecordStore.openRecordStore("config", false)).getNumRecords() > 0)
            {
                abyte0 = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.err.println("load place: rms error");
        }
        world.mapIndex = abyte0[0];
        // Two-byte values are rebuilt with ValueUtil.joinBytes, taking the bytes in the same order
        // saveConfig writes them with splitByte true then false.
        world.viewX = ValueUtil.joinBytes(abyte0[1], abyte0[2]);
        world.viewY = ValueUtil.joinBytes(abyte0[3], abyte0[4]);
        world.zoom = abyte0[5];
        cursor.x = ValueUtil.joinBytes(abyte0[6], abyte0[7]);
        cursor.y = ValueUtil.joinBytes(abyte0[8], abyte0[9]);
        // A saved cursor at (0, 0) counts as unset and is moved to the screen centre.
        if(cursor.x == 0 && cursor.y == 0)
        {
            setCursorPosition(screenWidth / 2, screenHeight / 2);
        }
        BarPainter.useTiledImages = abyte0[10] > 0;
        world.showCoordinates = abyte0[11] > 0;
        posLabel.visible = world.showCoordinates;
        world.showGrid = abyte0[12] > 0;
        scaleLabel.visible = world.showGrid;
        world.graph.routeMethod = abyte0[13];
        // A method above 2 falls back to 0, so the value stays within the three-way cycle of
        // command 12.
        if(world.graph.routeMethod > 2)
        {
            world.graph.routeMethod = 0;
        }
        // Bytes 14 to 40 are copied straight into world.poi.visibleTypes.
        System.arraycopy(abyte0, 14, world.poi.visibleTypes, 0, 27);
    }

    /**
     * Writes the 41-byte layout that loadConfig reads, field for field in the same positions.
     */
    private void saveConfig()
    {
        byte[] abyte0;
        (abyte0 =new byte[41])[0] = world.mapIndex;
        // Positions go through a short cast, so only values that fit 16 bits survive a restart.
        // For example, 70000 is stored as 4464.
        abyte0[1] = ValueUtil.splitByte((short) world.viewX, true);
        abyte0[2] = ValueUtil.splitByte((short) world.viewX, false);
        abyte0[3] = ValueUtil.splitByte((short) world.viewY, true);
        abyte0[4] = ValueUtil.splitByte((short) world.viewY, false);
        // zoom is stored as a single byte.
        abyte0[5] = (byte) world.zoom;
        abyte0[6] = ValueUtil.splitByte((short) cursor.x, true);
        abyte0[7] = ValueUtil.splitByte((short) cursor.x, false);
        abyte0[8] = ValueUtil.splitByte((short) cursor.y, true);
        abyte0[9] = ValueUtil.splitByte((short) cursor.y, false);
        abyte0[10] = (byte)(BarPainter.useTiledImages ? 1 : 0);
        abyte0[11] = (byte)(world.showCoordinates ? 1 : 0);
        abyte0[12] = (byte)(world.showGrid ? 1 : 0);
        abyte0[13] = world.graph.routeMethod;
        System.arraycopy(world.poi.visibleTypes, 0, abyte0, 14, 27);
        try
        {
            RecordStore recordstore;
            // Opening with true creates the store if needed. The first save adds the record, which
            // in a new store gets id 1; later saves overwrite record 1, the one loadConfig reads.
            if((recordstore = RecordStore.openRecordStore("config", true)).getNumRecords() == 0)
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else
            {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
            return;
        }
        catch(Exception exception)
        {
            System.err.println("save config: rms error");
            return;
        }
    }
    public int screenWidth;
    public int screenHeight;
    public Cursor cursor;
    public RippleEffect ripple;
    public Graphics graphics;

    /**
     * volatile because stop writes it on another thread while the run loop reads it every frame.
     */
    private volatile boolean running;
    private AppMidlet midlet;

    private LayerStack screens;

    private Panel mainPanel;
    private Panel pickPanel;
    private Panel searchPanel;
    private Panel inputPanel;

    public MapView world;
    public TextLabel statusLabel;
    public TextLabel scaleLabel;
    public TextLabel posLabel;
    public ListMenu mainMenu;

    public ListMenu actionMenu;
    public ListMenu2 pickList;
    public ListMenu2 resultList;

    public ScrollText textView;
    public TextInputField searchInput;
    public TextInputField textInput;
    public Button menuButton;
    public Button backButton;
    public ItemPair buttonGroup;

    /**
     * A row's index plus one is the place type id passed to listPlaces; the last of the 25 rows is
     * type 25.
     */
    private String[] placeTypes;
    private String[] mainMenuItems;
    private String[] configLabels;
    private String[] actionItems;
    /**
     * Icon indices for the place type rows, passed with world.poi.iconSmall when the type picker
     * opens.
     */
    private byte[] placeTypeIcons;

    private Image checkImage;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean numLeftHeld;
    private boolean numRightHeld;
    private boolean numUpHeld;
    private boolean numDownHeld;
    /**
     * Written by keyPressed and consumed, then reset to 0, by processInput.
     */
    private int lastKey;

    private String[] guideTitles;
    private String[] guideBodies;
    private int guideCount;

    public MapCanvas(AppMidlet midlet)
    {
        // false keeps normal key events, so keyPressed and keyReleased are called.
        super(false);
        placeTypes = new String[] {"UBND", "L\u00e3nh s\u1ef1 qu\u00e1n", "Ng\u00e2n h\u00e0ng", "B\u01b0u \u0111i\u1ec7n",
                "B\u1ec7nh vi\u1ec7n", "B\u1ebfn t\u00e0u", "B\u1ebfn xe", "Tr\u01b0\u1eddng PT",
                "Tr\u01b0\u1eddng \u0110H C\u0110", "TT th\u01b0\u01a1ng m\u1ea1i", "Ch\u1ee3",
                "S\u00e2n v\u1eadn \u0111\u1ed9ng", "Ch\u00f9a", "Nh\u00e0 th\u1edd", "B\u1ea3o t\u00e0ng",
                "Du l\u1ecbch", "Nh\u00e0 h\u00e0ng", "Kh\u00e1ch s\u1ea1n", "R\u1ea1p h\u00e1t", "Nh\u00e0 h\u00e1t",
                "Nh\u00e0 v\u0103n h\u00f3a", "C\u00e2u l\u1ea1c b\u1ed9", "C\u00f4ng vi\u00ean", "C\u1ea7u",
                "C\u00e1 nh\u00e2n"};
        mainMenuItems = new String[] {"T\u00ecm \u0111\u01b0\u1eddng", "T\u00ecm \u0111\u1ecba \u0111i\u1ec3m",
                "L\u01b0u v\u1ecb tr\u00ed", "L\u1ef1a ch\u1ecdn", "H\u01b0\u1edbng d\u1eabn", "Tho\u00e1t"};
        configLabels = new String[] { "N\u1ec1n trong su\u1ed1t: ", "T\u1ecda \u0111\u1ed9: ", "L\u01b0\u1edbi: ",
                "T\u00ecm \u0111\u01b0\u1eddng: C\u00e1ch ", "Hi\u1ec7n th\u1ecb \u0111\u1ecba \u0111i\u1ec3m...",
                "Ch\u1ecdn b\u1ea3n \u0111\u1ed3..." };
        actionItems = new String[] { "\u0110i \u0111\u1ebfn", "S\u1eeda t\u00ean", "X\u00f3a" };
        guideTitles = new String[] { "Ph\u00edm tr\u00ean b\u1ea3n \u0111\u1ed3", "T\u00ecm ki\u1ebfm v\u00e0 nh\u1eadp ch\u1eef",
                "V\u1ecb tr\u00ed c\u00e1 nh\u00e2n", "L\u1ef1a ch\u1ecdn" };
        guideBodies = new String[] {
                "M\u0169i t\u00ean: di chuy\u1ec3n con tr\u1ecf; \u1edf m\u00e9p m\u00e0n h\u00ecnh b\u1ea3n \u0111\u1ed3 s\u1ebd cu\u1ed9n theo.\n"
                + "2 4 6 8: cu\u1ed9n b\u1ea3n \u0111\u1ed3 l\u00ean, tr\u00e1i, ph\u1ea3i, xu\u1ed1ng.\n"
                + "1: ph\u00f3ng to, 3: thu nh\u1ecf quanh con tr\u1ecf.\n"
                + "\u0110\u1eb7t con tr\u1ecf l\u00ean m\u1ed9t con \u0111\u01b0\u1eddng \u0111\u1ec3 xem t\u00ean \u0111\u01b0\u1eddng, l\u00ean m\u1ed9t bi\u1ec3u t\u01b0\u1ee3ng \u0111\u1ec3 xem t\u00ean \u0111\u1ecba \u0111i\u1ec3m.\n"
                + "7: \u0111\u1eb7t \u0111i\u1ec3m \u0111\u1ea7u tr\u00ean con \u0111\u01b0\u1eddng d\u01b0\u1edbi con tr\u1ecf, 9: \u0111\u1eb7t \u0111i\u1ec3m cu\u1ed1i.\n"
                + "5: t\u00ecm \u0111\u01b0\u1eddng gi\u1eefa hai \u0111i\u1ec3m; nh\u1ea5n 5 l\u1ea7n n\u1eefa \u0111\u1ec3 x\u00f3a \u0111\u01b0\u1eddng \u0111\u00e3 t\u00ecm.\n"
                + "C: d\u1eebng vi\u1ec7c t\u00ecm \u0111\u01b0\u1eddng \u0111ang ch\u1ea1y.\n"
                + "Chi ti\u1ebft: xem c\u00e1c \u0111o\u1ea1n \u0111\u01b0\u1eddng v\u00e0 \u0111\u1ed9 d\u00e0i.",
                "Menu > T\u00ecm \u0111\u01b0\u1eddng: t\u00ecm m\u1ed9t con \u0111\u01b0\u1eddng theo t\u00ean.\n"
                + "Menu > T\u00ecm \u0111\u1ecba \u0111i\u1ec3m: ch\u1ecdn lo\u1ea1i \u0111\u1ecba \u0111i\u1ec3m r\u1ed3i ch\u1ecdn t\u00ean.\n"
                + "Nh\u1eadp ch\u1eef b\u1eb1ng ph\u00edm s\u1ed1: nh\u1ea5n m\u1ed9t ph\u00edm nhi\u1ec1u l\u1ea7n \u0111\u1ec3 \u0111\u1ed5i ch\u1eef, v\u00ed d\u1ee5 ph\u00edm 2 cho a, b, c.\n"
                + "*: b\u1eadt ho\u1eb7c t\u1eaft ch\u1eef hoa.\n"
                + "#: th\u00eam kho\u1ea3ng tr\u1eafng.\n"
                + "C: x\u00f3a ch\u1eef tr\u01b0\u1edbc con tr\u1ecf.\n"
                + "Kh\u00f4ng c\u1ea7n g\u00f5 d\u1ea5u: g\u00f5 \"le loi\" s\u1ebd t\u00ecm \u0111\u01b0\u1ee3c L\u00ea L\u1ee3i.\n"
                + "L\u00ean, xu\u1ed1ng: ch\u1ecdn trong danh s\u00e1ch. Ph\u00edm gi\u1eefa ho\u1eb7c Ch\u1ecdn: \u0111i \u0111\u1ebfn.",
                "Menu > L\u01b0u v\u1ecb tr\u00ed: nh\u1eadp t\u00ean r\u1ed3i ch\u1ecdn \u0110\u1ed3ng \u00fd \u0111\u1ec3 l\u01b0u v\u1ecb tr\u00ed c\u1ee7a con tr\u1ecf.\n"
                + "Menu > T\u00ecm \u0111\u1ecba \u0111i\u1ec3m > C\u00e1 nh\u00e2n: c\u00e1c v\u1ecb tr\u00ed \u0111\u00e3 l\u01b0u.\n"
                + "Ch\u1ecdn m\u1ed9t v\u1ecb tr\u00ed, nh\u1ea5n ph\u00edm gi\u1eefa r\u1ed3i ch\u1ecdn:\n"
                + "\u0110i \u0111\u1ebfn: \u0111\u01b0a b\u1ea3n \u0111\u1ed3 \u0111\u1ebfn v\u1ecb tr\u00ed \u0111\u00f3.\n"
                + "S\u1eeda t\u00ean: nh\u1eadp t\u00ean m\u1edbi r\u1ed3i ch\u1ecdn S\u1eeda, ho\u1eb7c B\u1ecf qua.\n"
                + "X\u00f3a: x\u00f3a v\u1ecb tr\u00ed \u0111\u00f3.\n"
                + "M\u1ed7i b\u1ea3n \u0111\u1ed3 gi\u1eef c\u00e1c v\u1ecb tr\u00ed ri\u00eang c\u1ee7a n\u00f3.",
                "N\u1ec1n trong su\u1ed1t: d\u00f9ng \u1ea3nh l\u00e0m n\u1ec1n cho c\u00e1c b\u1ea3ng.\n"
                + "T\u1ecda \u0111\u1ed9: hi\u1ec7n t\u1ecda \u0111\u1ed9 c\u1ee7a con tr\u1ecf.\n"
                + "L\u01b0\u1edbi: hi\u1ec7n l\u01b0\u1edbi v\u00e0 t\u1ec9 l\u1ec7.\n"
                + "T\u00ecm \u0111\u01b0\u1eddng: C\u00e1ch 1 \u0111\u01b0\u1eddng ng\u1eafn nh\u1ea5t, C\u00e1ch 2 \u01b0u ti\u00ean \u0111\u01b0\u1eddng l\u1edbn, C\u00e1ch 3 \u00edt r\u1ebd nh\u1ea5t.\n"
                + "Hi\u1ec3n th\u1ecb \u0111\u1ecba \u0111i\u1ec3m: ch\u1ecdn c\u00e1c lo\u1ea1i \u0111\u1ecba \u0111i\u1ec3m hi\u1ec7n tr\u00ean b\u1ea3n \u0111\u1ed3.\n"
                + "Ch\u1ecdn b\u1ea3n \u0111\u1ed3: n\u1ea1p b\u1ea3n \u0111\u1ed3 c\u1ee7a th\u00e0nh ph\u1ed1 kh\u00e1c.\n"
                + "C\u00e1c l\u1ef1a ch\u1ecdn \u0111\u01b0\u1ee3c gi\u1eef cho l\u1ea7n ch\u1ea1y sau."
        };
        // guideCount is how many guide rows case 1 lists; it is taken from the titles, so
        // guideBodies must have at least as many entries.
        guideCount = guideTitles.length;
        placeTypeIcons = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        		11, 12, 13, 14, 15, 16, 17,
        		18, 19, 20, 21, 22, 23, 24,
        		25, 26 };
        lastKey = 0;
        this.midlet = midlet;
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight are the
        // full-screen size.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // graphics draws into the canvas's off-screen buffer, which render shows with
        // flushGraphics.
        graphics = getGraphics();
        // initUi runs last because it needs the size, the graphics and all the string tables set
        // above.
        initUi();
    }
}
