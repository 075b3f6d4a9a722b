/*
 * Collects one session's per-minute signal series and respiratory events, and renders them as a
 * single JSON object for ECO upload. getSessionDate works out the session date from the first
 * non-empty series, or from the first event if every series is empty. Both toJSONString and
 * compareTo depend on getSessionDate, so an instance whose lists are all empty throws when it is
 * serialized or sorted. The collect time defaults to the moment of construction and can only be
 * replaced from within the package.
 */
package syneza.cardtocloud.nightprofile;

import syneza.cardtocloud.EcoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * Contains all night profile data for ECO upload
 */
public class NightProfileData implements JSONString, Comparable<NightProfileData> {
    @Setter(AccessLevel.PACKAGE)
    private Calendar collectTime;
    @Getter
    @Setter
    private List<NightProfileSignalData> leakData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> ipapData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> epapData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> respRateData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> tidalVolumeData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> spontTriggerData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> spontCycleData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> oxySaturationData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> oxySaturationMinData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileSignalData> minuteVentilationData = new ArrayList<NightProfileSignalData>();
    @Getter
    @Setter
    private List<NightProfileEvent> respiratoryEvents = new ArrayList<NightProfileEvent>();

    public NightProfileData() {
        collectTime = Calendar.getInstance();
    }

    @Override
    public String toJSONString() {
        // Both formatters use the JVM default time zone, so CollectTime and Date follow the host's
        // local clock.
        SimpleDateFormat collectDf = new SimpleDateFormat("yyyyMMdd HHmmss");
        SimpleDateFormat sessionDf = new SimpleDateFormat("yyyyMMdd");
        Map<String, Object> orderedMap = new LinkedHashMap<String, Object>();
        orderedMap.put("SubscriptionId", "Night Profile");
        orderedMap.put("CollectTime", collectDf.format(collectTime.getTime()));
        orderedMap.put("Date", sessionDf.format(getSessionDate().getTime()));
        // Leak and target IPAP are always written, even as empty arrays. Each series below is
        // added only when it holds data.
        orderedMap.put("Val.Leak.1m", leakData);
        orderedMap.put("Val.TgtIPAP.1m", ipapData);
        if (!epapData.isEmpty()) {
            orderedMap.put("Val.TgtEPAP.1m", epapData);
        }
        if (!oxySaturationData.isEmpty()) {
            orderedMap.put("Val.SpO2.1m", oxySaturationData);
        }
        if (!oxySaturationMinData.isEmpty()) {
            orderedMap.put("Val.SpO2.Min.1m", oxySaturationMinData);
        }
        if (!respRateData.isEmpty()) {
            orderedMap.put("Val.RespRate.1m", respRateData);
        }
        if (!tidalVolumeData.isEmpty()) {
            orderedMap.put("Val.TidVol.1m", tidalVolumeData);
        }
        if (!spontTriggerData.isEmpty()) {
            orderedMap.put("Val.SpontTrig%.1m", spontTriggerData);
        }
        if (!spontCycleData.isEmpty()) {
            orderedMap.put("Val.SpontCyc%.1m", spontCycleData);
        }
        if (!minuteVentilationData.isEmpty()) {
            orderedMap.put("Val.MinVent.1m", minuteVentilationData);
        }
        // Always written, even when empty; each event renders through
        // NightProfileEvent.toJSONString as a small array.
        orderedMap.put("Val.RespiratoryEvent", respiratoryEvents);
        return new JSONObject(orderedMap).toString();
    }

    public Calendar getSessionDate() {
        // The search order is fixed and the first non-empty series wins, so leak data decides the
        // date whenever it is present. For example, with leak empty and IPAP filled, the first
        // IPAP sample's start date is used.
        List<List<NightProfileSignalData>> lists = new ArrayList<List<NightProfileSignalData>>(10){{
            add(leakData);
            add(ipapData);
            add(epapData);
            add(oxySaturationData);
            add(oxySaturationMinData);
            add(respRateData);
            add(tidalVolumeData);
            add(spontTriggerData);
            add(spontCycleData);
            add(minuteVentilationData);
        }};
        for(List<NightProfileSignalData> list : lists) {
            if(!list.isEmpty()) {
                // Only element 0 is consulted, so later samples never affect the date.
                return EcoUtils.edfStartDateToSessionDate(list.get(0).getEdfStartDate());
            }
        }
        if(respiratoryEvents.size() > 0) {
            return EcoUtils.edfStartDateToSessionDate(respiratoryEvents.get(0).getEdfStartDate());
        }
        // Reached only when all ten series and the event list are empty; toJSONString and
        // compareTo pass this exception on to their callers.
        throw new RuntimeException("All data value lists are empty; cannot calculate ECO start date.");
    }

    @Override
    public int compareTo(NightProfileData o) {
        // Orders by derived session date only; collect time plays no part, and a side with no data
        // throws.
        return getSessionDate().compareTo(o.getSessionDate());
    }
}
