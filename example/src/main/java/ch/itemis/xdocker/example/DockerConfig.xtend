package ch.itemis.xdocker.example

import ch.itemis.xdocker.base.processor.ConfigProperty
import ch.itemis.xdocker.base.processor.ExtractInterfaceActiveAnnotation
import org.eclipse.xtend.lib.annotations.Data

@ExtractInterfaceActiveAnnotation
@Data
class DockerConfig {
	@ConfigProperty("docker.port") Integer port
	@ConfigProperty String host

	override String url() {
		'''tcp://«host»:«port»'''
	}
}
