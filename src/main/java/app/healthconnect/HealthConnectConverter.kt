/*
 * Turns Health Connect read responses into lists of string-keyed hash maps, one per reading. Each
 * map holds "type", "values", "start_date" and "end_date", with the dates in epoch milliseconds. A
 * caller resolves names to record classes with parseRecordTypes or findRecordTypeByName, reads
 * records for a class, then passes that class with the response to convertRecords, which picks the
 * matching private converter. Every converter labels its maps through recordTypeNames, except for
 * sleep stage entries. Point-in-time readings get equal start and end dates, while sleep entries
 * span their real intervals.
 */
package app.healthconnect

import android.util.Log
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import java.util.Locale
import kotlin.reflect.KClass

object HealthConnectConverter {
    /**
     * Labels written into each map's "type" field; a class missing here would get an empty string
     * from getRecordTypeName.
     */
    private val recordTypeNames: Map<KClass<out Record>, String> = mapOf(
        BloodGlucoseRecord::class to "BloodGlucoseRecord",
        OxygenSaturationRecord::class to "OxygenSaturationRecord",
        BloodPressureRecord::class to "BloodPressureRecord",
        HeartRateRecord::class to "HeartRateRecord",
        SleepSessionRecord::class to "SleepSessionRecord",
        WeightRecord::class to "WeightRecord",
        BodyFatRecord::class to "BodyFatRecord",
        BasalMetabolicRateRecord::class to "BasalMetabolicRateRecord",
    )

    /**
     * Computed once on first access; later reads return the same set.
     */
    val supportedTypes: Set<KClass<out Record>> by lazy { allRecordTypes() }

    /**
     * Unknown names are dropped silently and duplicates collapse, while LinkedHashSet keeps
     * first-appearance order: ["WeightRecord", "Foo", "WeightRecord"] gives just WeightRecord.
     */
    fun parseRecordTypes(list: List<String>): Set<KClass<out Record>> =
        list.mapNotNullTo(LinkedHashSet()) { findRecordTypeByName(it) }

    /**
     * simpleName is nullable for anonymous classes, so orEmpty keeps every list element non-null.
     */
    fun getRecordTypeNames(): List<String> = allRecordTypes().map { it.simpleName.orEmpty() }

    /**
     * Matches the exact, case-sensitive simple class name and returns null when none of the eight
     * classes match.
     */
    fun findRecordTypeByName(name: String): KClass<out Record>? =
        allRecordTypes().firstOrNull { it.simpleName == name }

    fun getRecordTypeName(type: KClass<out Record>): String = recordTypeNames[type].orEmpty()

    /**
     * The type argument, not the records' runtime classes, picks the converter, so it must match
     * the class the response was read for; any class outside the eight yields an empty list. The
     * result is a fresh mutable list the caller can extend.
     */
    fun convertRecords(type: KClass<out Record>, response: ReadRecordsResponse<out Record>): List<HashMap<String, Any>> {
        return mutableListOf<HashMap<String, Any>>().apply {
            addAll(
                when (type) {
                    OxygenSaturationRecord::class -> response.toOxygenSaturationMaps()
                    BloodPressureRecord::class    -> response.toBloodPressureMaps()
                    BloodGlucoseRecord::class     -> response.toBloodGlucoseMaps()
                    WeightRecord::class           -> response.toWeightMaps()
                    BodyFatRecord::class          -> response.toBodyFatMaps()
                    BasalMetabolicRateRecord::class -> response.toBasalMetabolicRateMaps()
                    SleepSessionRecord::class     -> response.toSleepSessionMaps()
                    HeartRateRecord::class        -> response.toHeartRateMaps()
                    else -> emptyList()
                }
            )
        }
    }

    /**
     * The percentage is passed unrounded, e.g. 97.0 for 97 percent; records of any other class in
     * the response are skipped by the is check.
     */
    private fun ReadRecordsResponse<out Record>.toOxygenSaturationMaps(): List<HashMap<String, Any>> = buildList {
        records.forEach {
            if (it is OxygenSaturationRecord)
                add(
                    hashMapOf<String, Any>(
                        "type" to getRecordTypeName(OxygenSaturationRecord::class),
                        "values" to listOf(it.percentage.value),
                        "start_date" to it.time.toEpochMilli(),
                        "end_date" to it.time.toEpochMilli(),
                    )
                )
        }
    }
    /**
     * Values hold systolic then diastolic in that order, both in millimeters of mercury, e.g.
     * [120.0, 80.0].
     */
    private fun ReadRecordsResponse<out Record>.toBloodPressureMaps(): List<HashMap<String, Any>> = buildList {
        records.forEach {
            if (it is BloodPressureRecord)
                add(
                    hashMapOf<String, Any>(
                        "type" to getRecordTypeName(BloodPressureRecord::class),
                        "values" to listOf(
                            it.systolic.inMillimetersOfMercury,
                            it.diastolic.inMillimetersOfMercury
                        ),
                        "start_date" to it.time.toEpochMilli(),
                        "end_date" to it.time.toEpochMilli()
                    )
                )
        }
    }

    /**
     * The glucose level is given in millimoles per liter, unrounded.
     */
    private fun ReadRecordsResponse<out Record>.toBloodGlucoseMaps(): List<HashMap<String, Any>> = buildList {
        records.forEach {
            if (it is BloodGlucoseRecord)
                add(
                    hashMapOf<String, Any>(
                        "type" to getRecordTypeName(BloodGlucoseRecord::class),
                        "values" to listOf(it.level.inMillimolesPerLiter),
                        "start_date" to it.time.toEpochMilli(),
                        "end_date" to it.time.toEpochMilli(),
                    )
                )
        }
    }

    /**
     * The value is a number rounded to one decimal: 72.46 kg gives 72.5. It is formatted in
     * Locale.ROOT, so a German or Arabic default locale gives no "72,5" or non-Latin digits.
     */
    private fun ReadRecordsResponse<out Record>.toWeightMaps(): List<HashMap<String, Any>> = buildList {
        records.forEach {
            if (it is WeightRecord)
                add(hashMapOf<String, Any>(
                    "type" to getRecordTypeName(WeightRecord::class),
                    "values" to listOf("%.1f".format(Locale.ROOT, it.weight.inKilograms).toDouble()),
                    "start_date" to it.time.toEpochMilli(),
                    "end_date" to it.time.toEpochMilli()
                ))
        }
    }

    /**
     * Uses the same one-decimal Locale.ROOT rounding as weight, then parses the text back to a
     * Double so the map holds a number: 23.46 percent gives 23.5.
     */
    private fun ReadRecordsResponse<out Record>.toBodyFatMaps(): List<HashMap<String, Any>> = buildList {
        records.forEach {
            if (it is BodyFatRecord) add(hashMapOf<String, Any>(
                "type" to getRecordTypeName(BodyFatRecord::class),
                "values" to listOf("%.1f".format(Locale.ROOT, it.percentage.value).toDouble()),
                "start_date" to it.time.toEpochMilli(),
                "end_date" to it.time.toEpochMilli()
            ))
        }
    }

    /**
     * The rate is given in kilocalories per day, without rounding.
     */
    private fun ReadRecordsResponse<out Record>.toBasalMetabolicRateMaps(): List<HashMap<String, Any>> = buildList {
        records.forEach {
            if (it is BasalMetabolicRateRecord) add(hashMapOf<String, Any>(
                "type" to getRecordTypeName(BasalMetabolicRateRecord::class),
                "values" to listOf(it.basalMetabolicRate.inKilocaloriesPerDay),
                "start_date" to it.time.toEpochMilli(),
                "end_date" to it.time.toEpochMilli()
            ))
        }
    }

    /**
     * One record can expand to many maps: each heart-rate sample becomes its own entry, timed at
     * the sample's instant, so a record with three samples yields three maps.
     */
    private fun ReadRecordsResponse<out Record>.toHeartRateMaps(): List<HashMap<String, Any>> = buildList {
        records.forEach { record ->
            addAll((record as HeartRateRecord).samples.map { sample ->
                hashMapOf<String, Any>(
                    "type" to getRecordTypeName(HeartRateRecord::class),
                    "values" to listOf(sample.beatsPerMinute.toDouble()),
                    "start_date" to sample.time.toEpochMilli(),
                    "end_date" to sample.time.toEpochMilli()
                )
            })
        }
    }

    /**
     * Stage entries are labelled "SleepStageRecord", a name absent from recordTypeNames, and carry
     * the stage code as a Double. The session entry's value is its duration in milliseconds, e.g.
     * 23:00 to 07:00 gives 28800000.0. Non-session records map to null and are dropped before
     * flatten joins the per-session lists.
     */
    private fun ReadRecordsResponse<out Record>.toSleepSessionMaps(): List<HashMap<String, Any>> {
        Log.i("Health Connect Plugin", "SleepSessionConverter size ${records.size}")
        // Each session yields its stages followed by one entry for the whole session
        return records.mapNotNull { session ->
            if (session is SleepSessionRecord) session.stages.map { stage ->
                hashMapOf<String, Any>(
                    "type" to "SleepStageRecord",
                    "values" to listOf(stage.stage.toDouble()),
                    "start_date" to stage.startTime.toEpochMilli(),
                    "end_date" to stage.endTime.toEpochMilli()
                )
            } + hashMapOf<String, Any>(
                "type" to getRecordTypeName(SleepSessionRecord::class),
                "values" to listOf((session.endTime.toEpochMilli() - session.startTime.toEpochMilli()).toDouble()),
                "start_date" to session.startTime.toEpochMilli(),
                "end_date" to session.endTime.toEpochMilli()
            )
            else null
        }.flatten()
    }

    /**
     * Builds a new set on each call; supportedTypes caches it, but the name lookups call it
     * directly every time.
     */
    private fun allRecordTypes(): Set<KClass<out Record>> = setOf(
        BloodGlucoseRecord::class, OxygenSaturationRecord::class,
        BloodPressureRecord::class, HeartRateRecord::class,
        SleepSessionRecord::class, WeightRecord::class,
        BodyFatRecord::class, BasalMetabolicRateRecord::class,
    )
}
