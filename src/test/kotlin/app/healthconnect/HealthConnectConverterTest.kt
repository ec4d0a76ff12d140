/*
 * Checks the Health Connect converter from the outside: which record classes it supports, how it
 * names them and parses names back, and the flat maps it makes from a read response. Each
 * conversion test converts a response holding two records of one class, usually with an
 * unsupported steps record between them. It compares the result with maps built by entry, so the
 * skipping of foreign records, the order and the exact value form are all checked at once. The
 * locale tests change the process-wide default locale and always put it back.
 */
package app.healthconnect

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Pressure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.Locale
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class HealthConnectConverterTest {
    /**
     * t1 and t2 lie eight hours apart, and the sleep test relies on that for its 28800000
     * millisecond length.
     */
    private val t1 = Instant.parse("2026-03-01T22:00:00Z")
    private val t2 = Instant.parse("2026-03-02T06:00:00Z")
    private val meta = Metadata.manualEntry()

    /** A record of a class that no converter reads, mixed into the responses to be skipped. */
    private val steps = StepsRecord(t1, null, t2, null, 100, meta)

    /**
     * Wraps the records in a read response with no page token, in the order given, and converts it
     * as the given class.
     */
    private fun convert(type: KClass<out Record>, vararg records: Record) =
        HealthConnectConverter.convertRecords(type, ReadRecordsResponse(records.toList(), null))

    /**
     * Builds the map a converted entry must equal, with times as epoch milliseconds and values as
     * a list of doubles. The end defaults to the start, as for records taken at one instant, and
     * map equality ignores that this is a HashMap.
     */
    private fun entry(type: String, start: Instant, vararg values: Double, end: Instant = start) = hashMapOf(
        "type" to type, "values" to values.toList(),
        "start_date" to start.toEpochMilli(), "end_date" to end.toEpochMilli(),
    )

    @Test
    fun supportedTypesAreTheEightConvertedTypesBuiltOnce() {
        assertEquals(
            setOf(
                BloodGlucoseRecord::class, OxygenSaturationRecord::class, BloodPressureRecord::class,
                HeartRateRecord::class, SleepSessionRecord::class, WeightRecord::class,
                BodyFatRecord::class, BasalMetabolicRateRecord::class,
            ),
            HealthConnectConverter.supportedTypes,
        )
        // Getting the same instance on each access shows the set is built once, not on every call.
        assertSame(HealthConnectConverter.supportedTypes, HealthConnectConverter.supportedTypes)
    }

    @Test
    fun typesAreNamedAndFoundByExactSimpleName() {
        HealthConnectConverter.supportedTypes.forEach {
            assertEquals(it.simpleName, HealthConnectConverter.getRecordTypeName(it))
        }
        // An unsupported class yields an empty name rather than null.
        assertEquals("", HealthConnectConverter.getRecordTypeName(StepsRecord::class))
        assertEquals(WeightRecord::class, HealthConnectConverter.findRecordTypeByName("WeightRecord"))
        // Lookup is case-sensitive and limited to supported classes, so a wrongly cased name and a
        // real but unsupported record class both give null.
        assertNull(HealthConnectConverter.findRecordTypeByName("weightRecord"))
        assertNull(HealthConnectConverter.findRecordTypeByName("StepsRecord"))
        // Parsing drops unknown names, wrongly cased names and repeats, and keeps first-seen
        // order: here HeartRateRecord, then WeightRecord.
        assertEquals(
            listOf(HeartRateRecord::class, WeightRecord::class),
            HealthConnectConverter.parseRecordTypes(
                listOf("HeartRateRecord", "Steps", "WeightRecord", "HeartRateRecord", "weightrecord")
            ).toList(),
        )
    }

    @Test
    fun recordTypeNamesParseBackToTheSupportedTypes() {
        val names = HealthConnectConverter.getRecordTypeNames()
        assertEquals(HealthConnectConverter.supportedTypes.map { it.simpleName }, names)
        // The name list follows the iteration order of supportedTypes, and parsing it back gives
        // an equal set, so naming and parsing round-trip.
        assertEquals(HealthConnectConverter.supportedTypes, HealthConnectConverter.parseRecordTypes(names))
    }

    @Test
    fun oxygenSaturationGivesThePercentage() {
        // The steps record between the two readings must not show up among the two expected
        // entries.
        val maps = convert(
            OxygenSaturationRecord::class,
            OxygenSaturationRecord(t1, null, Percentage(97.0), meta), steps,
            OxygenSaturationRecord(t2, null, Percentage(94.5), meta),
        )
        assertEquals(
            listOf(entry("OxygenSaturationRecord", t1, 97.0), entry("OxygenSaturationRecord", t2, 94.5)), maps
        )
    }

    @Test
    fun bloodPressureGivesSystolicThenDiastolic() {
        // Systolic is the fourth constructor argument and diastolic the fifth, and the values list
        // must keep that order, 120 then 80.
        val maps = convert(
            BloodPressureRecord::class,
            BloodPressureRecord(t1, null, meta, Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0)),
            steps,
            BloodPressureRecord(t2, null, meta, Pressure.millimetersOfMercury(135.0), Pressure.millimetersOfMercury(85.0)),
        )
        assertEquals(
            listOf(entry("BloodPressureRecord", t1, 120.0, 80.0), entry("BloodPressureRecord", t2, 135.0, 85.0)), maps
        )
    }

    @Test
    fun bloodGlucoseGivesMillimolesPerLiter() {
        val maps = convert(
            BloodGlucoseRecord::class,
            BloodGlucoseRecord(t1, null, meta, BloodGlucose.millimolesPerLiter(5.5)), steps,
            BloodGlucoseRecord(t2, null, meta, BloodGlucose.millimolesPerLiter(7.25)),
        )
        assertEquals(listOf(entry("BloodGlucoseRecord", t1, 5.5), entry("BloodGlucoseRecord", t2, 7.25)), maps)
    }

    /** Runs [block] with the default locale set to [tag], then puts the old one back. */
    private fun inLocale(tag: String, block: () -> Unit) {
        // Saving the current default lets the finally block restore it even when an assertion in
        // block fails, so the locale does not leak into later tests in the same JVM.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag(tag))
        try {
            block()
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun weightIsANumberRoundedToOneDecimalUnderAnArabicLocale() = inLocale("ar-EG") {
        // Under ar-EG the rounded weight must still be the double 72.5, from 72.46, with no
        // influence from that locale's number format.
        val maps = convert(
            WeightRecord::class,
            WeightRecord(t1, null, Mass.kilograms(72.46), meta), steps,
            WeightRecord(t2, null, Mass.kilograms(80.0), meta),
        )
        assertEquals(listOf(entry("WeightRecord", t1, 72.5), entry("WeightRecord", t2, 80.0)), maps)
    }

    @Test
    fun bodyFatIsRoundedToOneDecimalUnderGermanAndArabicLocales() {
        // Each locale gets its own run, and under both of them 23.46 must round to 23.5 while 19.0
        // stays 19.0.
        for (tag in listOf("de-DE", "ar-EG")) inLocale(tag) {
            val maps = convert(
                BodyFatRecord::class,
                BodyFatRecord(t1, null, Percentage(23.46), meta), steps,
                BodyFatRecord(t2, null, Percentage(19.0), meta),
            )
            assertEquals(listOf(entry("BodyFatRecord", t1, 23.5), entry("BodyFatRecord", t2, 19.0)), maps)
        }
    }

    @Test
    fun basalMetabolicRateGivesKilocaloriesPerDay() {
        val maps = convert(
            BasalMetabolicRateRecord::class,
            BasalMetabolicRateRecord(t1, null, Power.kilocaloriesPerDay(1600.0), meta), steps,
            BasalMetabolicRateRecord(t2, null, Power.kilocaloriesPerDay(1750.0), meta),
        )
        assertEquals(
            listOf(entry("BasalMetabolicRateRecord", t1, 1600.0), entry("BasalMetabolicRateRecord", t2, 1750.0)), maps
        )
    }

    @Test
    fun heartRateGivesOneEntryASample() {
        val later = t1.plusSeconds(60)
        // A one-minute record with two samples gives two entries, each stamped with its own
        // sample's time rather than the record's span, and the integer beats become doubles such
        // as 61.0.
        val maps = convert(
            HeartRateRecord::class,
            HeartRateRecord(t1, null, later, null, listOf(HeartRateRecord.Sample(t1, 61), HeartRateRecord.Sample(later, 64)), meta),
            HeartRateRecord(t2, null, t2, null, listOf(HeartRateRecord.Sample(t2, 58)), meta),
        )
        assertEquals(
            listOf(entry("HeartRateRecord", t1, 61.0), entry("HeartRateRecord", later, 64.0), entry("HeartRateRecord", t2, 58.0)),
            maps,
        )
    }

    @Test
    fun sleepSessionGivesItsStagesThenItsLengthInMilliseconds() {
        // middle splits the eight-hour session into a three-hour light stage and a five-hour deep
        // stage.
        val middle = t1.plusSeconds(3 * 3600)
        val nap = Instant.parse("2026-03-02T14:00:00Z")
        val maps = convert(
            SleepSessionRecord::class,
            SleepSessionRecord(
                t1, null, t2, null, meta,
                stages = listOf(
                    SleepSessionRecord.Stage(t1, middle, SleepSessionRecord.STAGE_TYPE_LIGHT),
                    SleepSessionRecord.Stage(middle, t2, SleepSessionRecord.STAGE_TYPE_DEEP),
                ),
            ),
            steps,
            SleepSessionRecord(nap, null, nap.plusSeconds(1800), null, meta),
        )
        // Stages come first, typed SleepStageRecord, with the stage constant as the value and
        // their own start and end. The session follows with its length in milliseconds: 8 h gives
        // 28800000 and 30 min gives 1800000. A session with no stages gives only its own entry.
        assertEquals(
            listOf(
                entry("SleepStageRecord", t1, SleepSessionRecord.STAGE_TYPE_LIGHT.toDouble(), end = middle),
                entry("SleepStageRecord", middle, SleepSessionRecord.STAGE_TYPE_DEEP.toDouble(), end = t2),
                entry("SleepSessionRecord", t1, 28800000.0, end = t2),
                entry("SleepSessionRecord", nap, 1800000.0, end = nap.plusSeconds(1800)),
            ),
            maps,
        )
    }

    @Test
    fun typeWithNoConverterGivesAnEmptyList() {
        // A class with no converter gives an empty list even when the response holds records of
        // that very class.
        assertTrue(convert(StepsRecord::class, steps).isEmpty())
    }
}
