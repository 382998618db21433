// Stand-in for the host platform's numbering rule: names the entity it numbers.
package kd.bos.coderule.api;

public record CodeRuleInfo(String entity) { }
