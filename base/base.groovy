// Prefixed to every mapping script by GroovyScriptExecutor: definitions shared by all mapping scripts go here.
