package bd.nexus.acmg.autofill;

/**
 * Used to indicate if the {@link AutoFillCalculator} should select an evidence criteria in the GUI.
 */
abstract class Decider {

    /**
     *
     * The given data to make the decision on.
     *
     * @param inputData context data
     * @param decisionsFromUpstreamDeciders previous decisions from upstream deciders, so this
     *      decision may make decisions based upon them
     */
    abstract Decision makeDecision(AutoFillInputData inputData,
                                   SelectionDecisions decisionsFromUpstreamDeciders);
}
