/*
 * Keeps the map's places in parallel arrays, plus up to 25 user places sorted by name and saved to
 * a record store. paint draws each place according to its type code and the zoom. pick hit-tests
 * the same icons. listByType fills a menu list and sets selectedType, which navigateTo then uses
 * to find and centre on the chosen entry. loadPlaces sets the store name used by every save, so it
 * has to run before any add, remove or rename.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PlaceRegistry {
    /**
     * Entry i of names, types and positions describes one map place; only the first count entries
     * are valid, and positions holds values passed to nodeScreenX/Y.
     */
    public String[] names;
    public byte[] types;
    public short[] positions;
    public short count;
    /**
     * Indexed by type code; pick uses it to prefix the status text.
     */
    public String[] typeNames = {
        "Cây xăng",
        "UBND",
        "Lãnh sự quán",
        "Ngân hàng",
        "Bưu điện",
        "Bệnh viện",
        "Bến tàu",
        "Bến xe",
        "Trường PT",
        "Trường ĐH CĐ",
        "TT thương mại",
        "Chợ",
        "Sân vận động",
        "Chùa",
        "Nhà thờ",
        "Bảo tàng",
        "Du lịch",
        "Nhà hàng",
        "Khách sạn",
        "Rạp hát",
        "Nhà hát",
        "Nhà văn hóa",
        "Câu lạc bộ",
        "Công viên",
        "Cầu",
        "Địa danh",
        "Cá nhân"// user place
    };
    /**
     * One flag per type code; non-zero shows that type's icons, and entry 26 turns on the user
     * places.
     */
    public byte[] visibleTypes = new byte[27];
    private MapView game;
    /**
     * Icon strips in which type t occupies the cell at x = t*11 in the small strip and x = t*22 in
     * the large one.
     */
    public Image iconSmall, iconLarge;
    
    public String[] userNames;
    public short[] userX, userY;
    public short userCount;
    /**
     * Type chosen by the last listByType call, -1 before that. Places of this type are drawn and
     * pickable even when hidden, and 25 selects the user list.
     */
    public byte selectedType;
    /**
     * Set by loadPlaces and used by every save.
     */
    private String storeName;
    
    public PlaceRegistry(MapView home) {
        this.selectedType = -1;
        this.game = home;
        this.iconSmall = BarPainter.loadImage("/images/place_icon.png");
        this.iconLarge = BarPainter.loadImage("/images/place_icon2.png");
        this.count = 0;
        this.userNames = new String[25];
        this.userX = new short[this.userNames.length];
        this.userY = new short[this.userNames.length];
        this.userCount = 0;
    }
    
    public final void paint(Graphics g) {
        int x, y;
        
        for (int i = 0; i < count; i++) {
            x = game.nodeScreenX(positions[i]);
            y = game.nodeScreenY(positions[i]);
            // Only map places whose point falls inside the screen are drawn.
            if (x >= 0 && x < game.canvas.screenWidth && y >= 0 && y < game.canvas.screenHeight) {
                switch (types[i]) {
                    case 25:
                        if (game.zoom > 8) {
                            g.setColor(0x555555);
                            g.setFont(Theme.plainFont);
                            g.drawString(names[i], x, y, Graphics.BASELINE | Graphics.HCENTER);
                        }
                        break;
                        
                    case 26:
                        g.setColor(0x5353E8);
                        g.setFont(Theme.boldFont);
                        g.drawString(names[i], x, y, Graphics.BASELINE | Graphics.HCENTER);
                        break;
                        
                    default:
                        if (visibleTypes[types[i]] != 0 || types[i] == selectedType) {
                            // Zoom 12 uses 22-pixel icons centred on the point, other zooms above
                            // 8 use 11-pixel ones, and zoom 8 or below shows no icon. Names are
                            // drawn under the icon only above zoom 10.
                            if (game.zoom == 12)
                                g.drawRegion(iconLarge, types[i] * 22, 0, 22, 22, 0, x - 11, y - 11, 0);
                            else
                                if (game.zoom > 8)
                                    g.drawRegion(iconSmall, types[i] * 11, 0, 11, 11, 0, x - 5, y - 5, 0);
                                        
                            if(game.zoom > 10) {
                                g.setColor(0x555555);
                                g.setFont(Theme.plainFont);
                                g.drawString(names[i], x, y + 20, Graphics.BASELINE | Graphics.HCENTER);
                            }    
                        }
                }
            }
        }
        
        // User places need type 26 visible, or their list (type 25) selected. They use icon slot
        // 25 and skip the on-screen test.
        if (visibleTypes[26] == 0 && selectedType != 25) return;
        for (int i = 0; i < userCount; i++) {
            // User places hold world values from toWorldX/Y, so they go back through toScreenX/Y
            // rather than nodeScreenX/Y.
            x = game.toScreenX(userX[i]);
            y = game.toScreenY(userY[i]);
            if (game.zoom == 12)
                g.drawRegion(iconLarge, 25 * 22, 0, 22, 22, 0, x - 11, y - 11, 0);
            else
                if (game.zoom > 8)
                    g.drawRegion(iconSmall, 25 * 11, 0, 11, 11, 0, x - 5, y - 5, 0);
            
            if(game.zoom > 10) {
                g.setColor(0x555555);
                g.setFont(Theme.plainFont);
                g.drawString(userNames[i], x, y + 20, Graphics.BASELINE | Graphics.HCENTER);
            } 
        }
    }
    
    public final void drawSelection(int index, Graphics g) {
        // Codes above 24 are text labels or user places and get no box. Otherwise the box matches
        // the icon size: 24 pixels wide at zoom 12, 15 pixels otherwise.
        if (types[index] > 24) return;
        int x = game.nodeScreenX(positions[index]);
        int y = game.nodeScreenY(positions[index]);
        if (game.zoom == 12)
            g.drawRect(x - 12, y - 12, 23, 23);
        else
            g.drawRect(x - 7, y - 7, 14, 14);
    }
    
    public final short pick(int x, int y) {
        int cx, cy;
        for (int i = 0; i < count; i++) {
            // Skips label codes and types that are hidden and not selected, as paint does, so only
            // shown icon types can be hit.
            if (types[i] > 24) continue;
            if (visibleTypes[types[i]] == 0 && types[i] != selectedType) continue;
            cx = game.nodeScreenX(positions[i]);
            cy = game.nodeScreenY(positions[i]);
            // A hit lies within 5 pixels of the place's screen point on both axes. The first match
            // in array order wins and also sets the status text; no match returns -1.
            if (ValueUtil.abs(x - cx) < 6 && ValueUtil.abs(y - cy) < 6) {
                game.canvas.statusLabel.text = typeNames[types[i]] + " " + names[i];
                return (short)i;
            }
        }
        return -1;
    }
    
    public final int listByType(String[] dst, byte placeType) {
        int i, len = 0;
        System.out.println("place " + placeType);
        // Codes below 25 list the named map places of that type and skip empty names. 25 lists
        // every user place, and any other code lists nothing. dst must be large enough for every
        // match.
        if (placeType < 25) {
            for (i = 0; i < count; i++) {
                if (types[i] == placeType && names[i].length() > 0) {
                    dst[len++] = names[i];
                }
            }
        } else
        if (placeType == 25) {
            for (i = 0; i < userCount; i++) {
                dst[len++] = userNames[i];
            }
        }
        // Recorded even when nothing matched, so navigateTo and paint follow the list last shown.
        selectedType = placeType;
        return len;
    }
    
    public final void navigateTo(String name) {
        if (selectedType == 25) {
            for (int i = 0; i < userCount; i++) {
                // Compares by reference, so name must be the same String object that listByType
                // put in the list, not an equal copy.
                if (name == userNames[i]) {
                    game.centerOn(userX[i], userY[i]);
                    game.canvas.statusLabel.text = name;
                    return;
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (types[i] == selectedType && name == names[i]) {
                    System.out.println("goto place " + i);
                    game.centerOnNode(positions[i]);
                    game.canvas.statusLabel.text = name;
                    return;
                }
            }
        }
    }
    
    /**
     * Inserts before the first larger name, so equal names go after existing ones. mapX and mapY
     * pass through toWorldX/Y before they are stored.
     */
    public final void addUserPlace(String name, int mapX, int mapY) {
        int i;
        // a full list takes no more places
        if (userCount >= userNames.length) return;
        // insert into sorted position
        for (i = 0; i < userCount; i++) {
            // Stops at the first stored name that sorts after the new one and shifts all three
            // arrays up to free slot i. For example, inserting B into [A, C] stops at i=1 and
            // moves C to 2. With no larger name, i ends at userCount and the place is appended.
            if (ValueUtil.compare(name, userNames[i]) < 0) {
                System.arraycopy(userNames, i, userNames, i + 1, userCount - i);
                System.arraycopy(userX, i, userX, i + 1, userCount - i);
                System.arraycopy(userY, i, userY, i + 1, userCount - i);
                break;
            }
        }
        userNames[i] = name;
        // Cast to short, so world values outside -32768..32767 wrap around.
        userX[i] = (short)game.toWorldX(mapX);
        userY[i] = (short)game.toWorldY(mapY);
        userCount++;
        // Every change rewrites the whole store.
        savePlaces();
    }
    
    public final void removeUserPlace(int index) {
        if (index >= 0 && index < userCount) {
            // Moves later entries down one; removing index 1 of 3 copies entry 2 into slot 1.
            System.arraycopy(userNames, index + 1, userNames, index, userCount - index - 1);
            System.arraycopy(userX, index + 1, userX, index, userCount - index - 1);
            System.arraycopy(userY, index + 1, userY, index, userCount - index - 1);
            userCount--;
            savePlaces();
        }
    }
    
    public final void renameUserPlace(int index, String name) {
        if (index >= 0 && index < userCount) {
            userNames[index] = name;
            savePlaces();
        }
    }
    
    public final void clear() {
        // Affects only memory; the record store keeps the user places until the next save rewrites
        // it.
        names = null;
        types = null;
        positions = null;
        count = 0;
        userCount = 0;
    }
    
    public final void loadPlaces(String dbPath) {
        RecordStore store = null;
        // The dbPath prefix gives each map its own store.
        storeName = "rms_" + dbPath;
        try {
            // With create set to false, a missing store throws, and the catch leaves userCount
            // unchanged.
            store = RecordStore.openRecordStore(storeName, false);
            int j = 0;
            byte[] temp;
            for (; j < store.getNumRecords(); j++) {
                // Record IDs in a freshly created store start at 1 and savePlaces recreates the
                // store each time, so record j+1 belongs in slot j.
                temp = store.getRecord(j + 1);
                // Each 24-byte record has big-endian X in bytes 0-1, Y in 2-3 and the space-padded
                // name in 4-23, which trim strips. Masking the low byte stops sign extension:
                // bytes 0x01 and 0x90 give 256 + 144 = 400.
                userX[j] = (short)(temp[0]<<8 | temp[1] & 0xFF);
                userY[j] = (short)(temp[2]<<8 | temp[3] & 0xFF);
                userNames[j] = new String(temp, 4, 20).trim();
            }
            userCount = (short)j;
            System.out.println(userCount);
            store.closeRecordStore();
        } catch (Exception e) {
            System.err.println("load user places: rms error");
        }
    }
    
    private void savePlaces() {
        RecordStore store = null;
        // A single buffer is filled again for every record.
        byte[] data = new byte[24];
        try {
            // Deleting first lets the records be rewritten in list order from ID 1, as loadPlaces
            // expects; the exception for a missing store is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        try {
            store = RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < userCount; i++) {
                data[0] = (byte)(0xFF & (userX[i] >> 8));
                data[1] = (byte)(0xFF & userX[i]);
                data[2] = (byte)(0xFF & (userY[i] >> 8));
                data[3] = (byte)(0xFF & userY[i]);
                // getBytes uses the platform default encoding. Names longer than 20 bytes are cut
                // and shorter ones are padded with spaces.
                byte[] tt = userNames[i].getBytes();
                for (int j = 0; j < 20; j++) {
                    data[j + 4] = (j < tt.length) ? tt[j] : (byte)' ';
                }
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // an open store could not be deleted by the next save
            try { store.closeRecordStore(); } catch (Exception e2) { }
            System.err.println("save user places: rms error");
        }
    }
}
