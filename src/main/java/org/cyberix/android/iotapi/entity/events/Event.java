/*
 * Holds one event record with optional media links and a creation time, and sorts events by
 * creation time, largest first. Both link getters scan the private link list and return the first
 * mobile link that matches a marker, or "" when none matches. getCreatedAt turns a null time into
 * 0, so comparisons never unbox null.
 */
package org.cyberix.android.iotapi.entity.events;

import android.text.TextUtils;

import java.util.List;

public class Event implements Comparable<Event> {

    private String color;
    private String houseTitle;

    public String level;
    public String icon_name;
    public String message;
    public Long created_at;
    public String id, house_id;
    public String type;
    public String user_id;
    public String origin_id;
    public String origin_type;
    /**
     * Starts true for every new event; nothing in this class changes it.
     */
    public boolean isVisible = true;
    public boolean isNewGuard;
    private List<LinkObj> links;


    public Event(String type, Long created_at) {
        this.type = type;
        this.created_at = created_at;
    }


    public boolean isContainsLink() {
        return links != null && links.size() != 0;
    }

    /**
     * Returns the first non-empty mobile link containing "@", or "" when the list is null, empty
     * or has no such link.
     */
    public String getCameraVideoLink() {
        if (links != null && links.size() > 0) {
            for(LinkObj obj: links) {
                if (!TextUtils.isEmpty(obj.mobileLink) && obj.mobileLink.contains("@")) {
                    return obj.mobileLink;
                }
            }
        }
        return "";
    }

    /**
     * Same scan as getCameraVideoLink, but it skips null entries and matches links containing
     * "preview.jpg".
     */
    public String getCameraImageLink() {
        if (links != null && links.size() > 0) {
            for(LinkObj obj: links) {
                if (obj != null && !TextUtils.isEmpty(obj.mobileLink) && obj.mobileLink.contains("preview.jpg")) {
                    return obj.mobileLink;
                }
            }
        }
        return "";
    }

    public Long getCreatedAt() {
        return created_at == null ? 0 : created_at;
    }

    public String getHouseTitle() {
        return houseTitle;
    }

    public void setHouseTitle(String houseTitle) {
        this.houseTitle = houseTitle;
    }

    /**
     * Fills a missing colour with "PRIMARY" and stores it, so later calls return the same value
     * without checking again.
     */
    public String getColor() {
        if (this.color == null) {
            this.color = "PRIMARY";
        }
        return this.color;
    }

    /**
     * Compares the other event's time with this one, which reverses natural order: events with
     * times 100 and 200 sort as 200, then 100. A null time counts as 0.
     */
    @Override
    public int compareTo(Event event) {
        return event.getCreatedAt().compareTo(getCreatedAt());
    }

    private class LinkObj {
        String mobileLink;
    }
}
