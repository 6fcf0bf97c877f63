/*
 * Holds one client's puzzle challenge state across the two requests of an unauthenticated logon.
 * It is kept as a session attribute and implements Serializable. The filter creates it in
 * CLIENT_PUZZLE_REQUEST state with a starting difficulty. It then records the start time and UPN,
 * reads them back on the next request to measure solve time, and sets CLIENT_PUZZLE_SOLVED once
 * the solutions verify.
 */
package com.solbevo.vdi.broker.filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnauthenticatedAccessHandler implements Serializable {
   /**
    * Package-visible and returned as is by getPuzzles, so callers share this list with the
    * handler.
    */
   List puzzles;
   private int difficultyClientPuzzle;
   private int domainOfPuzzleSolution;
   private String hashAlgorithm;
   private String clientPuzzleVersion;
   /**
    * Set from TimeUtil.getPrecisionDurationStart() and passed back to TimeUtil to measure the
    * solve time, which elapsedTime holds in milliseconds.
    */
   private long startTime;
   private long elapsedTime;
   private String upn;
   private static final long serialVersionUID = 4792807436848285900L;
   private unauthenticatedAccessState state;

   public UnauthenticatedAccessHandler(unauthenticatedAccessState state, int difficultyClientPuzzle) {
      this.state = state;
      this.difficultyClientPuzzle = difficultyClientPuzzle;
      this.puzzles = new ArrayList();
   }

   public void setState(unauthenticatedAccessState state) {
      this.state = state;
   }

   public unauthenticatedAccessState getState() {
      return this.state;
   }

   public String getClientPuzzleVersion() {
      return this.clientPuzzleVersion;
   }

   public void setClientPuzzleVersion(String clientPuzzleVersion) {
      this.clientPuzzleVersion = clientPuzzleVersion;
   }

   public void setDomain(int domain) {
      this.domainOfPuzzleSolution = domain;
   }

   public int getDomain() {
      return this.domainOfPuzzleSolution;
   }

   public String getHashAlgorithm() {
      return this.hashAlgorithm;
   }

   public void setHashAlgorithm(String hashAlgorithm) {
      this.hashAlgorithm = hashAlgorithm;
   }

   public List getPuzzles() {
      return this.puzzles;
   }

   public long getElapsedTime() {
      return this.elapsedTime;
   }

   public void setElapsedTime(long elapsedTime) {
      this.elapsedTime = elapsedTime;
   }

   public long getStartTime() {
      return this.startTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   // Each read raises the difficulty for the next challenge.
   public int getDifficultyClientPuzzle() {
      // Post-increment: a handler built with 21 returns 21 on the first call and 22 on the next.
      return this.difficultyClientPuzzle++;
   }

   public String getUpn() {
      return this.upn;
   }

   public void setUpn(String upn) {
      this.upn = upn;
   }

   /**
    * CLIENT_PUZZLE_REQUEST means puzzles are outstanding; CLIENT_PUZZLE_SOLVED is set only after
    * the filter verifies the solutions.
    */
   public static enum unauthenticatedAccessState {
      CLIENT_PUZZLE_REQUEST,
      CLIENT_PUZZLE_SOLVED;
   }
}
