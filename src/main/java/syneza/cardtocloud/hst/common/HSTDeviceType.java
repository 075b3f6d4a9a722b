/*
 * A pair of MID and VID text used as a lookup key for supported devices. equals compares both
 * strings exactly and hashCode hashes their concatenation, so equal pairs share a hash. equals
 * expects this instance's fields to be non-null.
 */
package syneza.cardtocloud.hst.common;

import lombok.Getter;

@Getter
public class HSTDeviceType {

    private final String mid;
    private final String vid;

    public HSTDeviceType(String midVal, String vidVal) {
        mid = midVal;
        vid = vidVal;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof HSTDeviceType) {
            HSTDeviceType otherDeviceType = (HSTDeviceType) other;
            return mid.equals(otherDeviceType.mid) && vid.equals(otherDeviceType.vid);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (mid + vid).hashCode();
    }

}
