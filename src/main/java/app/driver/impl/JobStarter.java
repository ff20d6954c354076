/*
 * The sink's starter calls PageBody.write once per page; write may throw IOException, while start
 * declares none.
 */
package app.driver.impl;

import java.io.IOException;

/**
 * Runs the page body once for each page of the job, with the page's running number and whether
 * it has content.
 */
public interface JobStarter {
    void start(PageBody body);

    interface PageBody {
        void write(int sequence, boolean hasContent, PageSource source) throws IOException;
    }
}
