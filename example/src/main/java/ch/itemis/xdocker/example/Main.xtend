package ch.itemis.xdocker.example

import java.util.HashMap

class Main {
	def static void main(String[] args) {
		val params = new HashMap<String, Object>
		for (arg : args) {
			val keyAndValue = arg.split('=', 2)
			params.put(keyAndValue.get(0), keyAndValue.get(1))
		}
		val config = new DockerConfig(params)
		val IDockerConfig extracted = config
		println('url: ' + extracted.url)
		println('parameters: ' + config.parameters)
		println('port type: ' + config.port.class.simpleName)
	}
}
