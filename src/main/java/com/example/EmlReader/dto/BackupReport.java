/*
 * The result of one conversion: counts, start and end times in epoch milliseconds, and the export
 * folder. writeSummaryReport turns it into text, and convert returns it as JSON.
 */
package com.example.EmlReader.dto;

/** What one conversion did; returned as JSON by the convert call. */
public class BackupReport {

    /**
     * These three counts are public fields, and success and failed have no setters, so callers
     * write them directly, as the tests read report.success.
     */
    public int total;
    public int success;
    public int failed;
    private long startTime;
    private long endTime;
    private String outputPath;

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public int getSuccess() { return success; }
    public int getFailed() { return failed; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public String getOutputPath() { return outputPath; }
    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }
}
