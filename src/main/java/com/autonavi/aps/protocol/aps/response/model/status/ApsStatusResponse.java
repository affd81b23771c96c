/*
 * Holds a status response made of raw byte content and a Result2, whose setters keep typed fields
 * and a string params map in step. Setting a non-OK rdesc also sets retype through setRetype, so
 * both map entries update together. getVersion returns the inherited version field, and the
 * isOffline, isCached and isRetryable checks always return false.
 */
package com.autonavi.aps.protocol.aps.response.model.status;

import com.autonavi.aps.protocol.aps.common.base.ApsMessage;
import com.autonavi.aps.protocol.aps.common.enums.Version;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.Redesc;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.Retype;

import java.util.HashMap;
import java.util.Map;

public class ApsStatusResponse extends ApsMessage {
    private byte[] content = null;
    /**
     * Created eagerly and never reassigned, so getResult never returns null.
     */
    private Result2 result = new Result2();

    public byte[] getContent() {
        return this.content;
    }

    public Result2 getResult() {
        return this.result;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public static class Result2 {
        /**
         * Mirrors the fields as decimal or plain text under the keys "rt", "rdesc" and "retype";
         * only the setters write to it.
         */
        private Map<String, String> params = new HashMap<>();
        private Short rdesc;
        private Byte retype = null;
        private String rt;

        public boolean isOffline() {
            return false;
        }

        public boolean isCached() {
            return false;
        }

        public boolean isRetryable() {
            return false;
        }

        public String getRt() {
            return this.rt;
        }

        public Short getRdesc() {
            return this.rdesc;
        }

        public Byte getRetype() {
            return this.retype;
        }

        public void setRt(String rt) {
            this.rt = rt;
            Map<String, String> map = this.params;
            // A null rt removes the "rt" key, whereas a null rdesc stores an empty string instead.
            if (rt != null) {
                map.put("rt", rt);
            } else {
                map.remove("rt");
            }
        }

        public void setRdesc(Short rdesc) {
            // Clears only rdesc; the retype chosen by an earlier call stays as it was.
            if (rdesc == null) {
                this.rdesc = null;
                this.params.put("rdesc", "");
                return;
            }
            // A non-OK code also sets the retype: CITY for limit errors, FAILUR otherwise.
            if (!Redesc.OK.getCode().equals(rdesc)) {
                if (isLimitError(rdesc.shortValue())) {
                    setRetype(Retype.CITY.getCode());
                } else {
                    setRetype(Retype.FAILUR.getCode());
                }
            }
            // Retype is set before rdesc is stored. A code equal to KEY_LIMIT's yields CITY, and
            // an OK code leaves retype untouched.
            this.rdesc = rdesc;
            this.params.put("rdesc", Short.toString(rdesc.shortValue()));
        }

        public void setRetype(Byte b) {
            // A null value leaves any earlier "retype" entry in params, so the map can then
            // disagree with getRetype.
            if (b == null) {
                this.retype = null;
                return;
            }
            this.retype = b;
            this.params.put("retype", Byte.toString(b.byteValue()));
        }

        /**
         * Compares by short value and is true only for the LICENSE_LIMIT and KEY_LIMIT codes.
         */
        public boolean isLimitError(short s) {
            if (s == Redesc.LICENSE_LIMIT.getCode().shortValue() || s == Redesc.KEY_LIMIT.getCode().shortValue()) {
                return true;
            }
            return false;
        }
    }
}
