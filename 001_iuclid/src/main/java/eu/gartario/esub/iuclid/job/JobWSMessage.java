package eu.gartario.esub.iuclid.job;

import eu.gartario.esub.iuclid.ws.WSMessage;
import eu.gartario.esub.iuclid.ws.WSMessageType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * For updates coming from the backend to the frontend, we will use a websocket channel and this message.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobWSMessage extends WSMessage<JobWSMessageType> {

	private Job job;

	/**
	 * Every job message carries the JOB channel type. Only the JobWSMessageType subtype varies
	 * between messages.
	 */
	public JobWSMessage() {
		setType(WSMessageType.JOB);
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}
}
