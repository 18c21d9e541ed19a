/*
 * Holds a camera's house, title, address, credentials, stream URLs and recording settings, and
 * derives display and playback values from them. Address and port share one ip string joined by a
 * colon, which getIp and getPort split again. Thumbnail and archive URLs are built from the web
 * entry of the streamUrl map, taking its host and token. New cameras are assembled with
 * newBuilder, whose setters write straight into one Camera that build then returns.
 */
package org.cyberix.android.iotapi.entity.camera;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;

import nl.qbusict.cupboard.annotation.Ignore;

public class Camera implements Serializable {
    private String id;
    private String houseId;
    private String title;
    @Ignore
    public LinkedHashMap streamUrl;
    private String ip;
    private String login;
    private String password;
    private String rtspParameters;
    private String platformType;
    /**
     * Created by the Builder's DVR setters; while null, the DVR getters fall back to defaults.
     */
    private DvrObject dvr;
    private String motionDetectorEnabled;

    private String serial;

    @Ignore
    private String imageUrl = null;

    @Ignore
    private String archiveUrl = null;

    public Long _id;

    public String getTitle() {
        return title;
    }

    public String getIp() {
        if (TextUtils.isEmpty(ip) || !ip.contains(":")) {
            if(!TextUtils.isEmpty(ip)) return ip;
            return "";
        }
        return ip.substring(0, ip.indexOf(":"));
    }

    public boolean isMotionDetectionEnabled() {
        boolean result = false;
        try {
            // True only for the text true in any letter case; null or other text gives false.
            result = Boolean.parseBoolean(motionDetectorEnabled);
        } catch (Exception ignored){}
        return result;
    }

    public String getDvrDepth() {
        if (dvr == null || TextUtils.isEmpty(dvr.dvrDepth)) {
            // With no DVR data, depth reads as 0.
            return "0";
        }
        return dvr.dvrDepth;
    }

    public String getDvrLockDays() {
        if (dvr == null || TextUtils.isEmpty(dvr.dvrLockDays)) {
            return "0";
        }
        return dvr.dvrLockDays;
    }

    public String getDvrSpace() {
        if (dvr == null || TextUtils.isEmpty(dvr.dvrSpace)) {
            // Unlike depth and lock days, missing space reads as an empty string, not 0.
            return "";
        }
        return dvr.dvrSpace;
    }

    public String getPort() {
        if (ip != null && ip.contains(":")) {
            return ip.substring(ip.indexOf(":") + 1);
        } else {
            return "";
        }
    }

    public String getId() {
        return id;
    }

    public String getStreamUrl() {
        if (streamUrl != null) {
            // Can still be null when the map has no mobile entry.
            return (String) streamUrl.get("mobile");
        } else {
            return "";
        }
    }

    public String getThumbnailUrl() {
        String url = "";
        if (streamUrl != null && !TextUtils.isEmpty((String) streamUrl.get("web"))) {
            url = "http://" + Uri.parse((String) streamUrl.get("web")).getHost() + "/" + getId() + "/preview.mp4" + "?token=" + Uri.parse((String) streamUrl.get("web")).getQueryParameter("token");
        }
        return url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setArchive(String url) {
        archiveUrl = url;
    }

    public String getArchiveUrl(long from_timestamp, long to_timestamp) {
        String url;
        // A URL set through setImageUrl takes precedence over the web stream URL as the source of
        // scheme, host and token.
        if (!TextUtils.isEmpty(imageUrl)) {
            url = imageUrl;
        } else if (streamUrl != null && !TextUtils.isEmpty((String) streamUrl.get("web"))) {
            url = (String) streamUrl.get("web");
        } else {
            return "";
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder();
        // Path is the camera id, then archive-start-length.mp4 with length equal to to minus from;
        // from 1000 and to 1600 give archive-1000-600.mp4.
        builder.scheme(uri.getScheme()).encodedAuthority(uri.getAuthority()).appendPath(getId()).appendEncodedPath("archive-" + from_timestamp + "-" + (to_timestamp - from_timestamp) + ".mp4").appendQueryParameter("token", uri.getQueryParameter("token"));
        return builder.build().toString();
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getRtspParameters() {
        return rtspParameters;
    }

    public String getPlatformType() {
        return platformType;
    }

    public static Builder newBuilder() {
        // The Builder is an inner class, so a new Camera is created first and the builder writes
        // into it.
        return (new Camera()).new Builder();
    }

    public String getHouseId() {
        return houseId;
    }

    public void setHouseId(String houseId) {
        this.houseId = houseId;
    }

    @Override
    public String toString() {
        return title;
    }


    public class Builder {
        private Builder() {
        }

        public Builder setHouseId(String houseId) {
            Camera.this.houseId = houseId;
            return this;
        }

        public Builder setId(String id) {
            Camera.this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            Camera.this.title = title;
            return this;
        }

        public Builder setAddress(String ipAddress, String port) {
            // With a null or empty port only the address is stored, so getPort later returns an
            // empty string.
            if(!TextUtils.isEmpty(port)) {
                Camera.this.ip = ipAddress + ":" + port;
            } else {
                Camera.this.ip = ipAddress;
            }
            return this;
        }

        public Builder setAuth(String login, String password) {
            Camera.this.login = login;
            Camera.this.password = password;
            return this;
        }

        public Builder setPlatformType(String platformType) {
            Camera.this.platformType = platformType;
            return this;
        }

        public Builder setRtspParameters(String rtspParameters) {
            Camera.this.rtspParameters = rtspParameters;
            return this;
        }

        public Builder setDvrDepth(String dvrDepth) {
            createDvrObjIfNeed();
            Camera.this.dvr.dvrDepth = dvrDepth;
            return this;
        }

        public Builder setDvrLockDays(String dvrLockDays) {
            createDvrObjIfNeed();
            Camera.this.dvr.dvrLockDays = dvrLockDays;
            return this;
        }

        public Builder setDvrSpace(String dvrSpace) {
            createDvrObjIfNeed();
            Camera.this.dvr.dvrSpace = dvrSpace;
            return this;
        }

        public Builder setMotionDetectorEnabled(String motionDetectorEnabled) {
            Camera.this.motionDetectorEnabled = motionDetectorEnabled;
            return this;
        }

        private void createDvrObjIfNeed() {
            if (Camera.this.dvr == null) {
                Camera.this.dvr = new DvrObject();
            }
        }

        /**
         * Returns the same Camera the setters wrote to, so setters called after build still change
         * it.
         */
        public Camera build() {
            return Camera.this;
        }
    }

    public static class DvrObject implements Serializable {
        String dvrDepth;
        String dvrLockDays;
        String dvrSpace;
    }

}
