/*
 * Turns recent GNSS measurement batches into a float-or-fix verdict, debounces that verdict, and
 * uploads a diagnostic report for each counted run. process() gates each request on API level, the
 * age of the last location and a minimum interval, then works only on the newest measurement
 * event. It takes a verdict from one of three sources: a packed feature vector scored by
 * ModelDetector, the solver output checked by SolutionDetector, or MeasurementDetector. Instance
 * fields carry state between calls: run counters, the confirmed fix state, the last run time and
 * the buffers reused by report(). process() answers the request callback first and then calls
 * report(), which builds one FlatBuffers AlgoReport from the builder helpers, gzips it,
 * Base64-encodes it and uploads it.
 */
package com.amap.location.gnss.algo;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.gnss.algo.core.GnssSolver;
import com.amap.location.gnss.algo.core.SolveResult;
import com.amap.location.gnss.algo.detect.FixEntry;
import com.amap.location.gnss.algo.detect.MeasurementDetector;
import com.amap.location.gnss.algo.detect.ModelDetector;
import com.amap.location.gnss.algo.detect.RtkFeatureExtractor;
import com.amap.location.gnss.algo.detect.SignalFeatureExtractor;
import com.amap.location.gnss.algo.detect.SolutionDetector;
import com.amap.location.gnss.schema.AlgoReport;
import com.amap.location.gnss.schema.Clock;
import com.amap.location.gnss.schema.Entry;
import com.amap.location.gnss.schema.FixLocation;
import com.amap.location.gnss.schema.Measurement;
import com.amap.location.gnss.schema.NetworkLocation;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.security.Base64;
import com.amap.location.support.security.gnssrtk.RtkSolM;
import com.amap.location.support.uptunnel.UpTunnel;
import com.amap.location.support.util.GZipUtils;
import com.amap.location.support.util.TextUtils;
import com.google.flatbuffers.FlatBufferBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds mutable state between calls to process(), so one instance has to see the whole sequence of
 * requests for its counters and debouncing to mean anything.
 */
public class GnssAlgoReporter {

    /**
     * Counts calls to report(), including those past the send limit, and is passed to
     * SignalFeatureExtractor before the next increment.
     */
    private int sendCount = 0;
    /**
     * Last confirmed verdict (true for fix); it picks which report threshold applies to the
     * current run of results.
     */
    private boolean fixState = false;
    /**
     * Length of the current run of identical 0/1 verdicts; failed runs leave it untouched.
     */
    private int sameResultCount;
    /**
     * Consecutive non-0/1 results; any valid verdict resets it to zero.
     */
    private int failCount;
    /**
     * Previous valid verdict; it starts at 0, so a first verdict of 0 does not reset the run
     * counter, which is still zero anyway.
     */
    private int lastResult;
    /**
     * Time of the last run that passed the rate gate, also written into each report as its run
     * time.
     */
    private long lastRunTimeMillis;
    /**
     * Solver output that report() serialises; process() replaces it on every run so an earlier
     * solution is not reported again.
     */
    private double[] solutionBuffer = new double[6];
    /**
     * Solver status array that report() serialises, replaced on every run like the solution
     * buffer.
     */
    private int[] statusBuffer = new int[2];
    /**
     * Feature vector from the most recent model-detection run; it stays null until that branch has
     * run once.
     */
    private double[] features;
    /**
     * Passed to SignalFeatureExtractor on every run and kept between runs rather than recreated.
     */
    private double[] positionBuffer = new double[2];
    /**
     * One extractor instance is kept for the reporter's lifetime, so any state it holds spans
     * runs.
     */
    private RtkFeatureExtractor featureExtractor = new RtkFeatureExtractor();

    /**
     * Returns the network location's retype when it is an AmapLocationNetwork with a non-empty
     * value, otherwise the empty string, so callers never see null.
     */
    private String getNetworkRetype(AmapLocation amapLocation) {
        if (amapLocation instanceof AmapLocationNetwork) {
            AmapLocationNetwork networkLocation = (AmapLocationNetwork) amapLocation;
            if (!TextUtils.isEmpty(networkLocation.getRetype())) {
                return networkLocation.getRetype();
            }
        }
        return "";
    }

    /**
     * Codes passed to the callback here: 0 means skipped or no change, 4 means no recent location,
     * 3 means a solver or detector failure, and 1 or 2 mean a float or fix verdict was just
     * confirmed.
     */
    public void process(GnssAlgoRequest request) {

        // gnss measurement API is not available.
        if (HeaderConfig.getSystemVersionInt() < 26) {
            request.getCallback().onResult(0, null);
            return;
        }
        // One timestamp is used for the age check, the rate gate, the solver call and the stored
        // run time.
        long currentTimeMillis = AmapContext.getPlatformStatus().getCurrentTimeMillis();
        AmapLocation amapLocation = request.getLastLocation();
        //location标校逻辑,只传输上一次定位到结果计算的gnss samples,未定位成功则不发送
        if (amapLocation == null || (currentTimeMillis - amapLocation.getLocationUtcTime()) > 10000) {
            // A location older than 10000 ms is treated as missing; for example, a location time
            // 12000 ms before now is rejected.
            request.getCallback().onResult(4, null);
            return;
        }
        //计算频率控制
        if ((currentTimeMillis - lastRunTimeMillis) < GnssAlgoConfig.LOG_PARAM_SAMPLE_INTERVAL * 0.9) {
            request.getCallback().onResult(0, null);
            return;
        }
        // Recorded only after the gate passes, so rejected requests do not push the next allowed
        // run further back.
        lastRunTimeMillis = currentTimeMillis;

        // Single-element array passed to the solver by reference, so the solver can read or update
        // the level.
        double[] qualityLevel = new double[]{30};

        try {

            List<AmapGnssMeasurementsEvent> samples = request.getMeasurementEvents();
            if (samples == null || samples.size() <= 0) {
                return;
            }
            SolveResult output = null;
            // 0: no change, 1: float confirmed, 2: fix confirmed
            int reportFlag = 0;
            // Only the newest event in the batch is evaluated; earlier events are ignored.
            AmapGnssMeasurementsEvent event = samples.get(samples.size() - 1);
            if (event == null) {
                request.getCallback().onResult(0, null);
                return;
            }
            List<AmapGnssMeasurement> gnssMeasurementList = event.measurementList;
            AmapGnssClock clock = event.clock;
            //重置输出buffer
            solutionBuffer = new double[6];
            statusBuffer = new int[2];
            // Taken from the event's own list; it is reported as the satellite count alongside the
            // result.
            int satsNum = event.measurementList.size();
            // stay -1 when no detector or solver produced a value
            int result = -1;
            int status = -1;

            // Stays an empty solution unless feature group 0 runs the solver and copies its RTK
            // solution.
            RtkSolM rtkSol = new RtkSolM();
            if (GnssAlgoConfig.LOG_PARAM_ENABLE_NEW_DETECT == 1) {
                //检测器重置
                features = new double[32];

                // The model must fit within the 31 slots that precede the last index; otherwise
                // new detection is switched to mode 2, the size is reported under tag 100225, and
                // this run ends.
                if (ModelDetector.modelSize > features.length - 1) {
                    GnssAlgoConfig.LOG_PARAM_ENABLE_NEW_DETECT = 2;
                    UpTunnel.reportBlockData(100225,
                            ("modle size error:" + ModelDetector.modelSize).getBytes());
                    request.getCallback().onResult(0, null);
                    return;
                }

                // feature groups are packed one after another
                int offset = 0;
                if (GnssAlgoConfig.LOG_PARAM_FEATURE_GROUPS[0] == 1) {
                    // The solver leaves its solution and RTK result in static fields of
                    // GnssSolver, so they are read immediately after this call.
                    output = GnssSolver.solve(0, currentTimeMillis, event, null, null, false, 0, qualityLevel);
                    int[] solveStatus = output.status;
                    status = solveStatus[0];
                    solutionBuffer = GnssSolver.solution;
                    statusBuffer = solveStatus;
                    rtkSol = GnssSolver.rtkSol;
                    // Statuses -2 and -3 end the run quietly with code 0, while -9 ends it with
                    // code 3; neither case reaches the detector or the report.
                    if (status == -2 || status == -3) {
                        request.getCallback().onResult(0, null);
                        return;
                    }
                    if (status == -9) {
                        request.getCallback().onResult(3, null);
                        return;
                    }
                    // Group 0 layout: slot 0 is 1 only for solver status 1, slot 1 is the share of
                    // measurements the solver used (8 of 16 gives 0.5), and slots 2 to 5 are the
                    // first four solution values.
                    features[0] = status == 1 ? 1 : 0;
                    features[1] = output.usedCount * 1.0 / gnssMeasurementList.size();
                    System.arraycopy(solutionBuffer, 0, features, 2, 4);
                    offset = 6;
                }

                if (GnssAlgoConfig.LOG_PARAM_FEATURE_GROUPS[1] == 1) {
                    double[] f =
                            MeasurementDetector.extractFeatures(gnssMeasurementList,
                                    request.getFeatureParams());
                    System.arraycopy(f, 0, features, offset, 7);
                    offset += 7;
                }

                if (GnssAlgoConfig.LOG_PARAM_FEATURE_GROUPS[2] == 1) {
                    System.arraycopy(SignalFeatureExtractor.extract(gnssMeasurementList, clock, sendCount,
                            amapLocation, positionBuffer), 0, features, offset, 17);
                    offset += 17;
                }
                // RTK features are added only when slot 0 is 1, which is the solver's fix flag
                // when group 0 ran; they are the last group, so the offset is not advanced.
                if (GnssAlgoConfig.LOG_PARAM_FEATURE_GROUPS[3] == 1 && features[0] == 1) {
                    System.arraycopy(featureExtractor.extract(rtkSol, lastRunTimeMillis, request.getFixEntries()), 0,
                            features, offset, 2);

                }
                result = ModelDetector.detect(features);
            } else if (request.getFixSource() == 0) {
                // Fix source 0 without model detection uses the same solver path and status
                // handling as feature group 0, but keeps no RTK solution or features.
                output = GnssSolver.solve(0, currentTimeMillis,
                        event, null, null, false, 0, qualityLevel);
                int[] solveStatus = output.status;
                status = solveStatus[0];
                solutionBuffer = GnssSolver.solution;
                statusBuffer = solveStatus;
                if (status == -2 || status == -3) {
                    request.getCallback().onResult(0, null);
                    return;
                }
                if (status == -9) {
                    request.getCallback().onResult(3, null);
                    return;
                }
                // SolutionDetector runs only on solver status 1; any other status leaves result at
                // -1, which counts as a failure below.
                if (status == 1) {
                    result = SolutionDetector.detect(solutionBuffer);
                }
            } else {
                // Any other fix source is judged from the raw measurements alone, with no solver
                // call.
                result = MeasurementDetector.detect(gnssMeasurementList);
            }

            // Only 0 (float) and 1 (fix) are valid verdicts and go into the debounce.
            if (result == 0 || result == 1) {

                if (result != lastResult) {
                    sameResultCount = 0;
                }
                // Example with a threshold of 3 and verdicts 1,1,1,1: the counter reads 1,2,3,4,
                // so the flag is set on the third run only, because the test is equality and not
                // at least.
                sameResultCount++;
                // The threshold depends on the state already confirmed, so leaving a fix can need
                // a different number of matching runs from reaching one.
                int sameResultThreshold = fixState ? GnssAlgoConfig.FIXED_REPORT_THRESHOLD :
                        GnssAlgoConfig.DEFAULT_REPORT_THRESHOLD;
                if (sameResultCount == sameResultThreshold) {
                    // Confirmation sets fixState from the verdict itself, so a run of zeros that
                    // reaches the threshold confirms float even when float was already the state.
                    fixState = result != 0 ? true : false;
                    if (fixState) {
                        reportFlag = 2;
                    } else {
                        reportFlag = 1;
                    }
                } else {
                    reportFlag = 0;
                }

                lastResult = result;
                // A valid verdict clears the failure streak, while failures leave the run counter
                // and last result alone; the sequence 1, -1, 1 therefore still counts as two
                // consecutive ones.
                failCount = 0;
            } else {
                //0表示float，1表示fix，其余表示error
                failCount++;
                // Once failures reach the threshold, code 3 is returned and no report is uploaded;
                // below it, flag 0 is returned and a report is still sent.
                if (failCount >= GnssAlgoConfig.LOG_PARAM_FAIL_COUNT_THRESHOLD) {
                    request.getCallback().onResult(3, null);
                    return;
                }
            }
            // The callback is answered before the upload starts, so a slow or failing report does
            // not delay the verdict.
            request.getCallback().onResult(reportFlag, null);
            report(result, satsNum, status, gnssMeasurementList, clock,
                    amapLocation, request.getFixStartTime(), request.getFixEndTime(),
                    request.getNetworkLocation(), request.getFixSource(), request.getSource(),
                    request.getFixEntries());
        } catch (Exception e) {
            ALLog.e("gnssalgo", e);
        }
    }

    /**
     * Returns the offset of the measurements vector, or -1 when the API level is below 26, the
     * list is null or it holds no non-null entries; report() skips the field on -1.
     */
    private int buildMeasurements(FlatBufferBuilder builder, List<AmapGnssMeasurement> measurementList) {

        if (HeaderConfig.getSystemVersionInt() < 26 || measurementList == null) {
            return -1;
        }

        List<AmapGnssMeasurement> availableMeasurements = new ArrayList<>();
        for (AmapGnssMeasurement amapGnssMeasurement : measurementList) {
            if (amapGnssMeasurement != null) {
                availableMeasurements.add(amapGnssMeasurement);
            }
        }

        int count = availableMeasurements.size();
        if (0 == count) {
            return -1;
        }

        int[] measurements = new int[count];
        for (int index = 0; index < count; ++index) {
            AmapGnssMeasurement gnssMeasurement = availableMeasurements.get(index);
            // The string is created before createMeasurement because FlatBuffers cannot build a
            // string while a table is being built; "null" stands in before API 29 or when no code
            // type is set.
            int codeTypeIndex = builder.createString(HeaderConfig.getSystemVersionInt() >= 29
                    && !TextUtils.isEmpty(gnssMeasurement.codeType) ? gnssMeasurement.codeType : "null");
            // Values marked unavailable by the source fields, such as Double.MAX_VALUE,
            // Long.MAX_VALUE or a frequency of -1, are written as -9999 so readers see one absent
            // marker.
            measurements[index] = Measurement.createMeasurement(builder, gnssMeasurement.accumulatedDeltaRangeState,
                    gnssMeasurement.accumulatedDeltaRangeMeters,
                    gnssMeasurement.accumulatedDeltaRangeUncertaintyMeters,
                    gnssMeasurement.automaticGainControlLevelDb == Double.MAX_VALUE
                            ? -9999.0 :
                            gnssMeasurement.automaticGainControlLevelDb,
                    gnssMeasurement.carrierFrequencyHz == -1 ?
                            -9999.0F
                            : gnssMeasurement.carrierFrequencyHz,
                    gnssMeasurement.carrierCycles == Long.MAX_VALUE ?
                            -9999L
                            : gnssMeasurement.carrierCycles,
                    gnssMeasurement.carrierPhase == Double.MAX_VALUE ?
                            -9999.0
                            : gnssMeasurement.carrierPhase,
                    gnssMeasurement.carrierPhaseUncertainty == Double.MAX_VALUE ?
                            -9999.0
                            : gnssMeasurement.carrierPhaseUncertainty,
                    gnssMeasurement.cn0DbHz,
                    codeTypeIndex,
                    gnssMeasurement.constellationType,
                    gnssMeasurement.multipathIndicator,
                    gnssMeasurement.pseudorangeRateMetersPerSecond,
                    gnssMeasurement.pseudorangeRateUncertaintyMetersPerSecond,
                    gnssMeasurement.receivedSvTimeNanos,
                    gnssMeasurement.receivedSvTimeUncertaintyNanos,
                    gnssMeasurement.snrInDb == Double.MAX_VALUE
                            ? -9999.0 :
                            gnssMeasurement.snrInDb,
                    gnssMeasurement.state,
                    gnssMeasurement.svid,
                    gnssMeasurement.timeOffsetNanos);
        }

        return AlgoReport.createMeasurementsVector(builder, measurements);
    }

    /**
     * Every argument comes from the same process() run, while the status, solution and feature
     * buffers are read from the fields set during that run.
     */
    private void report(int result, int satsNum, int status, List<AmapGnssMeasurement> gnssMeasurementList,
                        AmapGnssClock gnssClock, AmapLocation fixLocation, long fixStart, long fixEnd,
                        AmapLocation networkLocation, int fixSource, String source, List<FixEntry> fixEntries) {
        // The pre-increment means at most LOG_SEND_MAX minus one reports are sent; with a limit of
        // 5, calls 1 to 4 upload and later calls only raise the counter.
        if (++sendCount < GnssAlgoConfig.LOG_SEND_MAX) {
            try {
                // All strings, vectors and child tables are created before startAlgoReport, since
                // FlatBuffers forbids creating objects while a table is open.
                FlatBufferBuilder builder = new FlatBufferBuilder();

                final int productVersion = builder.createString(HeaderConfig.getProductVersion());
                final int fixLocationOffset = buildFixLocation(builder, fixLocation, fixStart, fixEnd);
                final int measurementsOffset = buildMeasurements(builder, gnssMeasurementList);
                final int clockOffset = buildClock(builder, gnssClock);
                final int networkLocationOffset = buildNetworkLocation(builder, networkLocation);
                final int debugInfoString = builder.createString(TextUtils.isEmpty(GnssAlgoConfig.DEBUG_INFO_STRING) ?
                        "null" : GnssAlgoConfig.DEBUG_INFO_STRING);

                final int statusOffset = statusBuffer == null ?
                        -1 : AlgoReport.createStatusVector(builder, statusBuffer);
                final int solutionsOffset = solutionBuffer == null ?
                        -1 : AlgoReport.createSolutionVector(builder, solutionBuffer);
                final int featuresOffset = features == null ?
                        -1 : AlgoReport.createFeaturesVector(builder, features);
                // The model version is recorded as the model name joined to the configured version
                // with an underscore, or "null" when no model name is set.
                final int detectModeOffset = builder.createString(TextUtils.isEmpty(ModelDetector.modelName) ?
                        "null" : ModelDetector.modelName + "_" + GnssAlgoConfig.LOG_PARAM_MODEL_VERSION);

                final int fixSourceStringOffset = builder.createString(TextUtils.isEmpty(source) ? "null" : source);
                final int fixEntriesOffset = buildEntries(builder, fixEntries);
                AlgoReport.startAlgoReport(builder);

                AlgoReport.addSendCount(builder, sendCount);
                AlgoReport.addRunTime(builder, lastRunTimeMillis);
                AlgoReport.addResult(builder, result);
                AlgoReport.addFixState(builder, fixState ? 1 : 0);
                AlgoReport.addNewDetectEnabled(builder, GnssAlgoConfig.LOG_PARAM_ENABLE_NEW_DETECT);
                AlgoReport.addModelVersion(builder, detectModeOffset);
                AlgoReport.addFixSource(builder, fixSource);
                AlgoReport.addSource(builder, fixSourceStringOffset);
                AlgoReport.addDefaultReportThreshold(builder, GnssAlgoConfig.DEFAULT_REPORT_THRESHOLD);
                AlgoReport.addFixedReportThreshold(builder, GnssAlgoConfig.FIXED_REPORT_THRESHOLD);
                AlgoReport.addMeasurementCount(builder, gnssMeasurementList == null ? -1 : gnssMeasurementList.size());
                AlgoReport.addSatsNum(builder, satsNum);
                AlgoReport.addStatus(builder, status);
                // The helpers return -1 for missing parts, so only positive offsets are attached
                // and absent parts are simply left out of the report.
                if (statusOffset > 0) {
                    AlgoReport.addStatusBuffer(builder, statusOffset);
                }
                if (solutionsOffset > 0) {
                    AlgoReport.addSolution(builder, solutionsOffset);
                }
                if (featuresOffset > 0) {
                    AlgoReport.addFeatures(builder, featuresOffset);
                }
                if (fixLocationOffset > 0) {
                    AlgoReport.addFixLocation(builder, fixLocationOffset);
                }
                if (networkLocationOffset > 0) {
                    AlgoReport.addNetworkLocation(builder, networkLocationOffset);
                }
                if (measurementsOffset > 0) {
                    AlgoReport.addMeasurements(builder, measurementsOffset);
                }
                if (clockOffset > 0) {
                    AlgoReport.addClock(builder, clockOffset);
                }
                AlgoReport.addDebugInfo(builder, debugInfoString);
                if (fixEntriesOffset > 0) {
                    AlgoReport.addEntries(builder, fixEntriesOffset);
                }
                AlgoReport.addProductVersion(builder, productVersion);
                // Finishing the root table is required before sizedByteArray() yields a readable
                // buffer.
                builder.finish(AlgoReport.endAlgoReport(builder));

                // The serialised report is gzipped and Base64-encoded, with flag 2 passed to the
                // encoder, then uploaded as bytes under tag 100212 only if the text is non-empty.
                String encodeString = Base64.encodeToString(GZipUtils.compress(builder.sizedByteArray()), 2);
                if (!TextUtils.isEmpty(encodeString)) {
                    UpTunnel.reportBlockData(100212, encodeString.getBytes());
                }
            } catch (Exception e) {
                ALLog.e("gnssalgo", e);
            }
        }
    }

    /**
     * The type string joins cache type and retype with a semicolon, so a non-network location or
     * empty values give ";"; the provider is always written as an empty string.
     */
    private int buildNetworkLocation(FlatBufferBuilder builder, AmapLocation networkLocation) {
        if (networkLocation != null) {
            int providerOffset = builder.createString("");
            int typeOffset = builder.createString(getNetworkCacheType(networkLocation) + ";" +
                    getNetworkRetype(networkLocation));
            return NetworkLocation.createNetworkLocation(builder,
                    networkLocation.getLocationUtcTime(),
                    networkLocation.getLongitude(),
                    networkLocation.getLatitude(),
                    networkLocation.getAccuracy(),
                    networkLocation.getSpeed(),
                    providerOffset,
                    typeOffset);
        }
        return -1;
    }

    /**
     * Mirrors getNetworkRetype for the cache type, returning the empty string unless an
     * AmapLocationNetwork has a non-empty value.
     */
    private String getNetworkCacheType(AmapLocation amapLocation) {
        if (amapLocation instanceof AmapLocationNetwork) {
            AmapLocationNetwork networkLocation = (AmapLocationNetwork) amapLocation;
            if (!TextUtils.isEmpty(networkLocation.getCacheType())) {
                return networkLocation.getCacheType();
            }
        }
        return "";
    }

    /**
     * Records the location used to accept this run together with the fix start and end times from
     * the request; an empty provider becomes an empty string, and a null location yields -1.
     */
    private int buildFixLocation(FlatBufferBuilder builder, AmapLocation amapLocation, long fixStart,
                                 long fixEnd) {
        if (amapLocation != null) {
            int providerOffset = builder.createString(TextUtils.isEmpty(amapLocation.getProvider()) ? ""
                    : amapLocation.getProvider());
            return FixLocation.createFixLocation(builder,
                    fixStart,
                    fixEnd,
                    amapLocation.getLocationUtcTime(),
                    providerOffset,
                    amapLocation.getLongitude(),
                    amapLocation.getLatitude(),
                    amapLocation.getAltitude(),
                    amapLocation.getAccuracy(),
                    amapLocation.getSpeed(),
                    amapLocation.getBearing(),
                    amapLocation.getLocationTickTime(),
                    amapLocation.getSubType());
        }
        return -1;
    }

    /**
     * fixEntries must not be null because size() is called directly; an empty list returns -1 so
     * the entries field is omitted.
     */
    private int buildEntries(FlatBufferBuilder builder, List<FixEntry> fixEntries) {
        int size = fixEntries.size();
        if (size == 0) {
            return -1;
        }
        int[] entryOffsets = new int[size];
        for (int i = 0; i < size; i++) {
            // Each stack-trace vector is created before its Entry table for the same FlatBuffers
            // nesting rule, and every entry's first field is written as 0.
            int stackTrace = Entry.createStackTraceVector(builder, fixEntries.get(i).stackTrace);
            entryOffsets[i] = Entry.createEntry(builder, 0, fixEntries.get(i).value, stackTrace);
        }
        return AlgoReport.createEntriesVector(builder, entryOffsets);
    }

    /**
     * Returns -1 below API 26 or when there is no clock, so report() leaves the clock out.
     */
    private int buildClock(FlatBufferBuilder builder, AmapGnssClock gnssClock) {
        if (HeaderConfig.getSystemVersionInt() < 26 || gnssClock == null) {
            return -1;
        }

        // Values flagged as unavailable by Double.MAX_VALUE, Long.MAX_VALUE or -1 are written as
        // -9999; the elapsed-realtime fields also become -9999 below API 29 or when the clock does
        // not report them.
        return Clock.createClock(builder,
                gnssClock.biasNanos == Double.MAX_VALUE ? -9999.0 : gnssClock.biasNanos,
                gnssClock.biasUncertaintyNanos == -1 ?
                        (double) -9999 : gnssClock.biasUncertaintyNanos,
                gnssClock.driftNanosPerSecond == Double.MAX_VALUE ?
                        (double) -9999 : gnssClock.driftNanosPerSecond,
                gnssClock.driftUncertaintyNanosPerSecond == -1 ?
                        (double) -9999 : gnssClock.driftUncertaintyNanosPerSecond,
                gnssClock.fullBiasNanos == Long.MAX_VALUE ? (long) -9999 : gnssClock.fullBiasNanos,
                gnssClock.hardwareClockDiscontinuityCount,
                gnssClock.leapSecond == -1 ? -9999 : gnssClock.leapSecond,
                gnssClock.timeNanos,
                gnssClock.timeUncertaintyNanos == -1 ? (double) -9999 : gnssClock.timeUncertaintyNanos,
                HeaderConfig.getSystemVersionInt() < 29 ? -9999 : gnssClock.hasElapsedRealtimeNanos() ?
                        gnssClock.elapsedRealtimeNanos : (long) -9999,
                HeaderConfig.getSystemVersionInt() < 29 ? -9999 : gnssClock.hasElapsedRealtimeUncertaintyNanos() ?
                        gnssClock.elapsedRealtimeUncertaintyNanos : -9999);
    }
}
