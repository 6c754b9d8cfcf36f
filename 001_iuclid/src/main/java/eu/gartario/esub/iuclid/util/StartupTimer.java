/*
 * Runs hourly maintenance from a singleton created at startup: at the top of each hour it asks the
 * job controller to clear jobs for inactive sessions, then the export controller to clean up.
 */
package eu.gartario.esub.iuclid.util;

import eu.gartario.esub.iuclid.job.ExportController;
import eu.gartario.esub.iuclid.job.IuclidJobController;

import jakarta.annotation.Resource;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Schedule;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.TimerService;
import jakarta.inject.Inject;

import org.jboss.logging.Logger;

@Singleton
@Startup
public class StartupTimer {
  private static final Logger logger = Logger.getLogger(StartupTimer.class);

  @Resource
  TimerService timerService;

  @Inject private IuclidJobController jobController;
  @Inject private ExportController exportController;

  /**
   * A non-persistent timer is not kept across server restarts.
   */
  @Lock(LockType.READ)
  @Schedule(second = "0", minute = "0", hour = "*", persistent = false)
  public void atSchedule() throws InterruptedException {
    // Each task has its own try block, so a failed job clearing still lets export cleanup run.
    try{
    jobController.clearJobsForInactiveSessions();
    } catch(Exception ex) {
      logger.warn(ex);
    }
    try{
    exportController.cleanup();
    } catch(Exception ex) {
      logger.warn(ex);
    }
  }

}
