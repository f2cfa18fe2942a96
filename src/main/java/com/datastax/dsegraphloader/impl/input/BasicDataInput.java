/*
 * Feeds elements from a subclass-supplied closable iterator into a blocking queue through a single
 * loader task. The runnable opens the iterator and puts up to maxNoElements elements. It hands
 * per-element failures to the failure reporter and keeps going, then closes the iterator when
 * done.
 */
package com.datastax.dsegraphloader.impl.input;

import com.datastax.dsegraphloader.api.DataInput;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicDataInput<E> extends AbstractDataInputSimpleTransform<E> {
    private static final Logger log = LoggerFactory.getLogger(BasicDataInput.class);

    /**
     * Counts elements read across every run of the loader and is never reset; the error log uses
     * it as the line position.
     */
    private final LongAdder lineCount = new LongAdder();

    public abstract AutoClosableIterator<E> getData() throws Exception;

    @Override
    public List<? extends Runnable> getDataLoaders(final BlockingQueue<E> queue, final DataInput.InputFailure<E> failureReporter, final long maxNoElements) {
        return Collections.singletonList(() -> {
            try (AutoClosableIterator<E> data = getData()) {
                long processed = 0;
                while (data.hasNext()) {


                    E element = null;

                    try {
                        element = data.next();
                        lineCount.increment();
                        processed++;
                        queue.put(element);
                        // Stops once maxNoElements have been enqueued: with a limit of 3, the
                        // break fires right after the third put, when processed is 3.
                        if (processed > maxNoElements-1) break;
                    } catch (InterruptedException e) {
                        log.warn("Data Loading interrupted - not all elements enqueued (last element: {})", element);
                        // An interrupted put ends this loader, and no further elements are read.
                        break;
                    } catch (Exception e) {
                        failureReporter.encounteredFailure(e, element);
                    }
                }
            } catch (Exception e) {
                log.error("Could not open or read data at line {} of input", lineCount.sum());
                Throwables.propagate(e);
            }
        });
    }

}
