/*
 * Lists the HQ Planner's selectable modes: one for the territory and one per room type, each with
 * a display name. Only TERRITORY has no room type, which makes isRoom false. next cycles through
 * the constants in declaration order and wraps from RECRUITMENT back to TERRITORY. Reordering the
 * constants therefore changes the cycle order.
 */
package com.welrebex.huntersociety.hq;

import com.welrebex.huntersociety.data.HeadquartersRoomType;

public enum HeadquartersPlannerMode {
    TERRITORY("HQ Territory", null),
    TRAINING("Training Room", HeadquartersRoomType.TRAINING),
    INFIRMARY("Infirmary", HeadquartersRoomType.INFIRMARY),
    OPERATIONS("Operations Room", HeadquartersRoomType.OPERATIONS),
    STORAGE("Storage Room", HeadquartersRoomType.STORAGE),
    DORMITORY("Dormitory", HeadquartersRoomType.DORMITORY),
    RECRUITMENT("Recruitment Office", HeadquartersRoomType.RECRUITMENT);

    private final String displayName;
    private final HeadquartersRoomType roomType;

    HeadquartersPlannerMode(String displayName, HeadquartersRoomType roomType) {
        this.displayName = displayName;
        this.roomType = roomType;
    }

    public String displayName() {
        return displayName;
    }

    public HeadquartersRoomType roomType() {
        return roomType;
    }

    public boolean isRoom() {
        return roomType != null;
    }

    public HeadquartersPlannerMode next() {
        HeadquartersPlannerMode[] values = values();
        // The modulo wraps past the last constant, so RECRUITMENT's next is TERRITORY.
        return values[(ordinal() + 1) % values.length];
    }
}
