/*
 * Strips a fixed set of named headers from records in place, both when a consumer hands records to
 * the application and when a producer sends them. The consume and send paths share one helper that
 * removes each listed key, so the set is the single place to change names. The commit,
 * acknowledgement, close and configure hooks do nothing and keep no state.
 */
package io.dravefen.utils.headers.cleaning;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Headers;

/*
Removes the Dravefen specific headers from consumed and produced records.
 */
public class DravefenHeaderCleaningInterceptor<K, V> implements ConsumerInterceptor<K, V>, ProducerInterceptor<K, V> {
    /**
     * Set.of builds an immutable set and throws on a duplicate entry when the class loads, so a
     * repeated name fails fast.
     */
    private static final Set<String> PROHIBITED_HEADERS =
            Set.of(
                    "Dravefen-Copy-Flags",
                    "Dravefen-Message-Id",
                    "Dravefen-Producer-Id",
                    "Dravefen-Producer-Version",
                    "Dravefen-Intermediate-Id",
                    "Dravefen-Intermediate-Version",
                    "Dravefen-Serialization-Time",
                    "Dravefen-Deserialization-Time",
                    "Dravefen-System",
                    "Dravefen-Instance",
                    "Dravefen-Cluster",
                    "Dravefen-Tenant",
                    "Dravefen-Environment");

    @Override
    public ConsumerRecords<K, V> onConsume(ConsumerRecords<K, V> consumedRecords) {
        // Each record's headers are changed in place, and the same batch object is returned.
        consumedRecords.forEach(this::cleanRecord);
        return consumedRecords;
    }

    private void cleanRecord(ConsumerRecord<K, V> consumedRecord) {
        cleanHeaders(consumedRecord.headers());
    }

    void cleanHeaders(Headers headers) {
        // Headers.remove drops every header with that key, repeats included, and ignores keys that
        // are absent.
        PROHIBITED_HEADERS.forEach(headers::remove);
    }

    @Override
    public void onCommit(Map<TopicPartition, OffsetAndMetadata> offsets) {

    }

    @Override
    public ProducerRecord<K, V> onSend(ProducerRecord<K, V> recordToProduce) {
        // Producer interceptors run before serialization, so the headers sent are the cleaned
        // ones.
        cleanHeaders(recordToProduce.headers());
        return recordToProduce;
    }

    @Override
    public void onAcknowledgement(RecordMetadata metadata, Exception exception) {

    }

    @Override
    public void close() {
    }

    @Override
    public void configure(Map<String, ?> configs) {
    }
}
