/*
 * Spring Data repository for Ticket, whose numeric ids are logged as text.
 */
package net.garvolor.example;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TicketRepository extends JpaRepository<Ticket, Long> {
}
