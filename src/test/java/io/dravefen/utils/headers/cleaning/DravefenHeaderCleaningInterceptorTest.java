/*
 * Tests that the interceptor strips a set of headers in place, on records being sent and on every
 * record of a consumed batch. Non-matching headers keep their order, and name matching is
 * case-sensitive.
 */
package io.dravefen.utils.headers.cleaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.junit.Test;

public class DravefenHeaderCleaningInterceptorTest {
    private final DravefenHeaderCleaningInterceptor<String, String> interceptor =
            new DravefenHeaderCleaningInterceptor<>();

    /**
     * Six headers: two copies of one key, a lowercase twin of another and one unrelated key.
     * Distinct byte values keep each entry distinguishable.
     */
    private static void addHeaders(Headers headers) {
        headers.add("Dravefen-Message-Id", new byte[] {1});
        headers.add("Trace-Id", new byte[] {2});
        headers.add("Dravefen-System", new byte[] {3});
        headers.add("dravefen-system", new byte[] {4});
        headers.add("Dravefen-Message-Id", new byte[] {5});
        headers.add("Dravefen-Tenant", new byte[] {6});
    }

    /**
     * Returns keys in stored order with duplicates kept, so assertions catch both leftover copies
     * and reordering.
     */
    private static List<String> keys(Headers headers) {
        return Arrays.stream(headers.toArray()).map(Header::key).collect(Collectors.toList());
    }

    @Test
    public void onSendStripsListedHeadersOnly() {
        ProducerRecord<String, String> sent = new ProducerRecord<>("topic", "key", "value");
        addHeaders(sent.headers());

        // The same record comes back, so cleaning mutates its headers rather than building a new
        // record.
        assertSame(sent, interceptor.onSend(sent));
        // Of six headers, both Message-Id copies, Dravefen-System and Dravefen-Tenant go, leaving
        // two.
        assertEquals(List.of("Trace-Id", "dravefen-system"), keys(sent.headers()));
        assertEquals("value", sent.value());
    }

    @Test
    public void onConsumeCleansEveryRecordOfTheBatch() {
        ConsumerRecord<String, String> first = new ConsumerRecord<>("topic", 0, 0L, "k", "v");
        ConsumerRecord<String, String> second = new ConsumerRecord<>("topic", 0, 1L, "k", "v");
        // A header-free record in a second partition checks that empty header sets pass through
        // and that every partition is visited.
        ConsumerRecord<String, String> bare = new ConsumerRecord<>("topic", 1, 0L, "k", "v");
        addHeaders(first.headers());
        addHeaders(second.headers());
        ConsumerRecords<String, String> batch = new ConsumerRecords<>(Map.of(
                new TopicPartition("topic", 0), List.of(first, second),
                new TopicPartition("topic", 1), List.of(bare)), Map.of());

        assertSame(batch, interceptor.onConsume(batch));
        assertEquals(List.of("Trace-Id", "dravefen-system"), keys(first.headers()));
        assertEquals(List.of("Trace-Id", "dravefen-system"), keys(second.headers()));
        // The empty record stays empty rather than failing.
        assertEquals(List.of(), keys(bare.headers()));
    }
}
