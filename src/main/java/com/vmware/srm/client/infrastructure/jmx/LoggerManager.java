/*
 * Changes the level of a named log4j logger at runtime after checking the level name, and reports
 * the level it replaced.
 */
package com.vmware.srm.client.infrastructure.jmx;

import org.apache.commons.lang.Validate;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Updates/overwrites logging levels.
 */
public class LoggerManager {

   public static Level validate(String category, String level) {
      Validate.notEmpty(category, "category");
      Validate.notEmpty(level, "level");

      // parsing with two different defaults: differing results mean an unsupported level
      Level level1 = Level.toLevel(level, Level.DEBUG);
      Level level2 = Level.toLevel(level, Level.INFO);
      // For example, WARN parses to WARN both times, while an unknown name such as LOUD yields
      // DEBUG then INFO and is rejected.
      Validate.isTrue(level1 == level2, "Unsupported level '" + level + "'.");
      return level2;
   }

   public String updateLogger(String category, String level) {
      final Level newLevel = validate(category, level);

      Logger logger = LogManager.getLogger(category);
      Level previous;
      // Locks the logger object so that updates through this method on the same instance read the
      // old level and set the new one as one step. previous can be null, which is returned as
      // null.
      synchronized (logger) {
         previous = logger.getLevel();
         Configurator.setLevel(logger.getName(), newLevel);
      }

      return previous == null ? null : previous.toString();
   }
}
