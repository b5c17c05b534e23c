/*
 * Sends each batch of applied asset updates to Kafka as one appendLog message, through a producer
 * that init looks up by name in MarioApi.
 */
package gaia.ams.v5.logger.impl;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.utils.UUIDUtils;
import com.nhb.messaging.kafka.producer.KafkaMessageProducer;

import gaia.ams.v5.logger.AbstractAmsTransactionLogger;
import gaia.ams.v5.transaction.AssetUpdateEntry;
import gaia.ams.v5.vo.LogVO;

import java.util.List;

public class KafkaTransactionLogger extends AbstractAmsTransactionLogger {

    private KafkaMessageProducer producer;

    public KafkaTransactionLogger() {
        // do nothing
    }

    @Override
    public void init(PuObjectRO initParams) {

        // The producer name comes from the "producer" init parameter; the lookup goes through
        // getApi, so setApi has to be called before init.
        String producerName = initParams.getString("producer", null);

        if (producerName != null) {
            this.producer = (KafkaMessageProducer) this.getApi().getProducer(producerName);

            if (this.producer == null) {
                throw new NullPointerException("Producer for name " + producerName + " is not exists");
            }
        } else {
            // A missing name, or a name with no registered producer, fails init with
            // NullPointerException; logTransactions relies on the producer set here.
            throw new NullPointerException("KafkaMessageProducer name hasn't been set");
        }
    }

    @Override
    public void logTransactions(List<AssetUpdateEntry> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        // Each message is keyed by a random UUID; a null or empty batch sends nothing.
        this.producer.send(UUIDUtils.randomUUIDAsBytes(), convert(transactions));
    }

    private PuArray convert(List<AssetUpdateEntry> transactions) {
        PuArray arr = new PuArrayList();
        // The message is ["appendLog", entry count, then each LogVO's fields flattened in order],
        // and each LogVO is given its own generated id first.
        arr.addFrom("appendLog");
        arr.addFrom(transactions.size());
        for (AssetUpdateEntry entry : transactions) {
            LogVO log = new LogVO();
            log.autoId();
            log.setTransactionId(entry.getTransactionId());
            log.setAssetId(entry.getAssetId().getSource());
            log.setClosingBalance(entry.getCloseBalance());
            log.setOpeningBalance(entry.getOpenBalance());
            log.setDescription(entry.getDescription());
            log.setIncrement(entry.getIncrementBy());
            log.setTimestamp(entry.getTimestamp());
            log.setReason(entry.getReason());
            arr.addAll(log.toPuArray());
        }
        return arr;
    }
}
