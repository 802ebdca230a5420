package com.valleto.director.command;

import com.valleto.common.console.CommonCommandHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one routed command once startLatch opens, adds its result to the shared list and counts
 * down doneLatch.
 */
class WorkerWithCountDownLatch extends Thread {
  private CountDownLatch startLatch;
  private CountDownLatch doneLatch;
  String command;
  boolean ignoreErrors;
  List<String> results;

  public WorkerWithCountDownLatch(CountDownLatch startLatch, CountDownLatch doneLatch, String command,
      boolean ignoreErrors, List results) {
    this.startLatch = startLatch;
    this.doneLatch = doneLatch;
    this.command = command;
    this.ignoreErrors = ignoreErrors;
    this.results = results;
  }

  @Override
  public void run() {
    runCommand(command, ignoreErrors, results);
  }

  private void runCommand(String command, boolean ignoreErrors, List<String> results) {
    // Routing happens before the wait, so only the handling itself starts together across workers.
    CommonCommandHandler handler = new CommandRouter().routeCommand(command, false);
    try {
      startLatch.await();
    } catch (InterruptedException e) {
      // On interruption the trace is printed and the command still runs.
      e.printStackTrace();
    }
    try {
      // An empty command routes to no handler and gives a null result.
      String result = handler == null ? null : handler.handle();
      // Workers add to this list concurrently, so the caller must pass a list that tolerates
      // concurrent adds.
      results.add(result);
    } finally {
      // Counted down even when handling throws, so the caller waiting on doneLatch is released.
      doneLatch.countDown();
    }
  }
}
