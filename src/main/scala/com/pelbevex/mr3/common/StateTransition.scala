/*
 * Decides whether one state may move to another, using rules that each pair a start state with its
 * allowed end states.
 */
package com.pelbevex.mr3.common

private[mr3] class StateTransition[State](name: String) {
  type StateRule = (State, Seq[State])

  def noStateChange(currentStates: State*): Seq[StateRule] = {
    currentStates.map{ s =>
      (s, Seq(s))
    }
  }

  implicit def stateRuleToSeq(rule: StateRule): Seq[StateRule] = {
    Seq(rule)
  }

  /**
   * All rule groups are merged, and any matching rule allows the move.
   */
  def transition(startState: State, endState: State)
                (rules: Seq[StateRule]*): Boolean = {
    val allRules = rules.flatten
    allRules.exists{ rule =>
      startState == rule._1 && rule._2.contains(endState)
    }
  }
}
