package rogo.iot.module.platform.entity;

/**
 * Base of the entities that the API calls read answers into.
 */
public class IoTBaseEntity {
}
