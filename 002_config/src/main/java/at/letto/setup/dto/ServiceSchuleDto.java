package at.letto.setup.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A school as the setup service knows it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceSchuleDto {
    private int id;
    private String schulname;
}
