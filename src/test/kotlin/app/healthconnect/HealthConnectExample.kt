/*
 * Shows a caller's round trip through the converter. Record lists are keyed by type name, the
 * names are parsed into supported classes, and each class's list is wrapped in a response,
 * converted and printed. An unknown name is added to show that parsing drops it.
 */
package app.healthconnect

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Pressure
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/**
 * A caller's part, run under Robolectric for android.util.Log: `mvn -q test -Dtest=HealthConnectExample`.
 * It asks for record types by name, converts a response of each and prints the maps.
 */
@RunWith(RobolectricTestRunner::class)
class HealthConnectExample {
    @Test
    fun run() {
        // night and morning lie eight hours apart, so the first sleep session lasts 28800000
        // milliseconds, and the second runs half an hour.
        val night = Instant.parse("2026-03-01T22:00:00Z")
        val morning = Instant.parse("2026-03-02T06:00:00Z")
        val meta = Metadata.manualEntry()
        // The keys are the exact simple names that getRecordTypeName returns, so the lookup in the
        // loop finds each list.
        val records: Map<String, List<Record>> = mapOf(
            "WeightRecord" to listOf(
                WeightRecord(morning, null, Mass.kilograms(72.46), meta),
                WeightRecord(morning.plusSeconds(86400), null, Mass.kilograms(72.1), meta),
            ),
            "BloodPressureRecord" to listOf(
                BloodPressureRecord(morning, null, meta, Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0)),
                BloodPressureRecord(night, null, meta, Pressure.millimetersOfMercury(131.0), Pressure.millimetersOfMercury(84.0)),
            ),
            "HeartRateRecord" to listOf(
                HeartRateRecord(night, null, night.plusSeconds(60), null,
                    listOf(HeartRateRecord.Sample(night, 62), HeartRateRecord.Sample(night.plusSeconds(60), 58)), meta),
                HeartRateRecord(morning, null, morning, null, listOf(HeartRateRecord.Sample(morning, 71)), meta),
            ),
            "SleepSessionRecord" to listOf(
                SleepSessionRecord(night, null, morning, null, meta,
                    stages = listOf(SleepSessionRecord.Stage(night, morning, SleepSessionRecord.STAGE_TYPE_DEEP))),
                SleepSessionRecord(morning.plusSeconds(28800), null, morning.plusSeconds(30600), null, meta),
            ),
        )
        println("Supported: ${HealthConnectConverter.getRecordTypeNames()}")
        // parseRecordTypes keeps the map's insertion order and drops UnknownRecord, so getValue
        // only sees names that are keys and does not throw.
        HealthConnectConverter.parseRecordTypes(records.keys.toList() + "UnknownRecord").forEach { type ->
            val response = ReadRecordsResponse(records.getValue(HealthConnectConverter.getRecordTypeName(type)), null)
            // Heart rate prints one map per sample, and the sleep session with a deep stage prints
            // the stage before the session, so more lines appear than there are records.
            HealthConnectConverter.convertRecords(type, response).forEach { println(it) }
        }
    }
}
