/*
 * Maps the server's numeric section type codes to named constants, with Unknown as the fallback.
 */
package com.elladex.android.entities;

public enum SectionType {
    Unknown(0),
    Group(1),
    Html(2),
    Text(3),
    Url(4),
    Email(5),
    Map(6),
    Share(7),
    EventList(8),
    GalleryList(9),
    GuestList(10),
    CheckIn(11),
    SideMenu(12),
    Rewards(13),
    PointsSummary(14),
    AppShare(15),
    Invite(16),
    PhotoUpload(17),
    Purchase(18),
    GroupSegment(19),
    Form(20),
    PopupGroup(21);

    private int code;

    private SectionType(int c) {
        code = c;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() for the matching code, so 21 gives PopupGroup and an unlisted code such as 99
     * gives Unknown.
     */
    public static SectionType forCode(int code) {
        for (SectionType item : SectionType.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return SectionType.Unknown;
    }
}
