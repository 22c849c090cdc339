package bd.nexus.acmg.autofill;

import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.ScoringConfig;

/**
 * Applies the deciders to the given {@link AutoFillInputData} to determine the ACMG criteria for
 * the data.
 *
 * The deciders run in a fixed order, and each decider can see the selections made by the
 * deciders before it.
 */
public class AutoFillCalculator {

  /**
   * Order matters: later deciders read earlier selections. Decider4O and Decider1AB come last,
   * because 1AB looks at every section 2 and 3 selection.
   */
  private final Decider[] decidersForLoss = {
          new DeciderLoss2A(),
          new DeciderLoss2F(),
          new DeciderLoss2C1(),
          new DeciderLoss2D4(),
          new DeciderLoss2D2(),
          new DeciderLoss2D3(),
          new DeciderLoss2C2(),
          new DeciderLoss2D1(),
          new DeciderLoss2E(),
          new DeciderLoss2B(),
          new DeciderLoss2G(),
          new DeciderLoss3ABC(),
          new Decider4O(),
          new Decider1AB(),
  };

  /**
   * Same ordering rule as for losses: 1AB has to follow all section 2 and 3 deciders.
   */
  private final Decider[] decidersForGain = {
          new DeciderGain2A(),
          new DeciderGain2C(),
          new DeciderGain2D(),
          new DeciderGain2F(),
          new DeciderGain2I(),
          new DeciderGain2K(),
          new DeciderGain2B(),
          new DeciderGain2E(),
          new DeciderGain2G(),
          new DeciderGain2H(),
          new DeciderGain2J(),
          new DeciderGain2L(),
          new DeciderGain3ABC(),
          new Decider4O(),
          new Decider1AB(),
  };

  private final ScoringConfig scoringConfig;
  private final AutoFillInputData inputData;

  /**
   * Creates the calculator for making a decision on the given input data.
   *
   * @param scoringConfig The ACMG criteria config to apply results to.
   * @param inputData     The context data to apply deciders to.
   */
  public AutoFillCalculator(ScoringConfig scoringConfig, AutoFillInputData inputData) {
    this.scoringConfig = scoringConfig;
    this.inputData = inputData;
  }

  /**
   * Analyses the data with the given deciders and return the evidence categories that should be
   * selected.
   *
   * @return The decided ACMG criteria of which to do case-level reporting.
   */
  public AcmgInterpretation calculate() {
    // Determine deciders array using the overall EVENT_VALUE, negative value for deletion and
    // anything else for amplification.
    Decider[] deciders = (inputData.getCallValue() < 0) ? decidersForLoss : decidersForGain;

    SelectionDecisions decisionsAlreadyDecided = new SelectionDecisions(scoringConfig);
    for (Decider decider : deciders) {
      Decision decision = decider.makeDecision(inputData, decisionsAlreadyDecided);
      // Non-selections are dropped, so downstream deciders only ever see positive selections.
      if (decision.isSelection()) {
        decisionsAlreadyDecided.add(decision);
      }
    }

    // Produces a new interpretation on each call; the deciders are stateless, so it can be called
    // repeatedly.
    return decisionsAlreadyDecided.toInterpretation();
  }
}
